/*
 * Stand-in for Google Maps' GoogleMap (not served by any registry). No tiles are drawn: markers,
 * polylines, the camera, the shown info window and the listeners are plain state, and
 * clickMarker / clickInfoWindow let a run or a test touch the map as the user would.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.Host {
	static final int SCREEN_WIDTH = 480, SCREEN_HEIGHT = 800;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<>();
	private final List<Polyline> polylines = new ArrayList<>();
	private LatLng cameraTarget = new LatLng(0, 0);
	private float zoom = 2;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMarkerClickListener markerClickListener;
	private Marker infoWindowMarker;
	private View infoWindow;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		infoWindowMarker = null;
		infoWindow = null;
	}

	/**
	 * Empty body: no my-location dot or button appears, unlike Google's map, which draws that
	 * layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
	}

	/**
	 * Moves at once, with no animation; Google's map animates the camera over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** What the screen shows around the camera target at the current zoom. */
	public Projection getProjection() {
		// Assumes a 480 by 800 pixel screen, whereas Google's projection uses the map view's real
		// size.
		double halfLon = 360.0 * SCREEN_WIDTH / (256 * Math.pow(2, zoom)) / 2;
		double halfLat = halfLon * SCREEN_HEIGHT / SCREEN_WIDTH * Math.cos(Math.toRadians(cameraTarget.latitude));
		return new Projection(new VisibleRegion(new LatLngBounds(
				new LatLng(cameraTarget.latitude - halfLat, cameraTarget.longitude - halfLon),
				new LatLng(cameraTarget.latitude + halfLat, cameraTarget.longitude + halfLon))));
	}

	@Override
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (marker == infoWindowMarker) {
			infoWindowMarker = null;
			infoWindow = null;
		}
	}

	/** The user touches a marker: unless the listener consumes it, the map shows its info window. */
	public void clickMarker(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
			cameraTarget = marker.getPosition();
		}
	}

	/** The user touches the shown info window. */
	public void clickInfoWindow() {
		if (infoWindowMarker != null && infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
		}
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	public View getInfoWindow() {
		return infoWindow;
	}

	public LatLng getCameraTarget() {
		return cameraTarget;
	}
}
