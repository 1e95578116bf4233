/*
 * Stand-in for Google Play services' LocationRequest (not served by any registry).
 */
package com.google.android.gms.location;

public class LocationRequest {
	/**
	 * Defaults to one minute; Google's request defaults to one hour.
	 */
	private long interval = 60000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
