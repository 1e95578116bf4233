/*
 * Holds the fully qualified MAPS_RECEIVE permission name as a string constant.
 */
package com.ralvilio.matrix_exits.free;

public final class Manifest { 
    public static final class permission {
        public static final String MAPS_RECEIVE="com.ralvilio.matrix_exits.free.permission.MAPS_RECEIVE";
    }
}
