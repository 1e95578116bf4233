/*
 * Stand-in for Google Maps' BitmapDescriptor (not served by any registry): the drawable it names.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
