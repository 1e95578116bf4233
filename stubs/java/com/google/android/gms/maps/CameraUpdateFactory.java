/*
 * Stand-in for Google Maps' CameraUpdateFactory (not served by any registry). Zooms follow Google's
 * 256-pixel tiles on a screen of GoogleMap.SCREEN_WIDTH by GoogleMap.SCREEN_HEIGHT pixels.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
	public static CameraUpdate newLatLng(LatLng target) {
		return new CameraUpdate(target, Float.NaN);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	/** Centres the bounds and takes the largest zoom that shows them inside the padding. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
		double lonSpan = Math.max(ne.longitude - sw.longitude, 1e-6);
		double latSpan = Math.max(ne.latitude - sw.latitude, 1e-6) / Math.cos(Math.toRadians(centre.latitude));
		double zoomX = Math.log(360 * (GoogleMap.SCREEN_WIDTH - 2 * padding) / (256 * lonSpan)) / Math.log(2);
		double zoomY = Math.log(360 * (GoogleMap.SCREEN_HEIGHT - 2 * padding) / (256 * latSpan)) / Math.log(2);
		// The zoom is clamped to 2..21 and worked out for a fixed 480 by 800 screen; Google's
		// factory uses the map view's real size.
		return new CameraUpdate(centre, (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY))));
	}
}
