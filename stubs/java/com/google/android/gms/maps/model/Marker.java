/*
 * Stand-in for Google Maps' Marker (not served by any registry): a marker of the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public class Marker {
	/** What a marker asks of its map: the stand-in GoogleMap shows and hides its info window. */
	public interface Host {
		void showInfoWindow(Marker marker);

		void hideInfoWindow(Marker marker);
	}

	private final Host map;
	private final MarkerOptions options;

	public Marker(Host map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
