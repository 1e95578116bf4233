/*
 * Stand-in for Google Maps' Polyline (not served by any registry): a line of the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
	private final List<Polyline> onMap;
	private final PolylineOptions options;

	public Polyline(List<Polyline> onMap, PolylineOptions options) {
		this.onMap = onMap;
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public void remove() {
		onMap.remove(this);
	}
}
