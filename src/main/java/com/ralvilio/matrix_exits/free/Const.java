/*
 * Holds the consumer key and secret that TwitterTest's signIn passes to the twitter4j
 * configuration builder.
 */
package com.ralvilio.matrix_exits.free;

/**
 * The app's Twitter consumer credentials. These are placeholders: put the app's own key and secret
 * here for a real build.
 */
public class Const {
	public static final String CONSUMER_KEY = "CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "CONSUMER_SECRET";
}
