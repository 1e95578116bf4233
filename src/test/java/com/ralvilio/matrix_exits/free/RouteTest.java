/*
 * Tests the route to a hard line: the drawn polyline and camera after the first fix, the info
 * window when no route can be fetched, and touching markers. It also covers the info and next
 * buttons, the hand-off to Maps and Street View, and re-routing when the transport mode changes or
 * the markers are refreshed.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class RouteTest extends AppTest {
	@Test
	public void theNearestHardLineIsRouted() {
		startRouted();
		Marker nearest = map.getMarkers().get(0);
		// The route toast reports metres and minutes, in singular or plural.
		assertTrue(toast().matches("Distance \\d+ m, Duration \\d+ mins?"));
		List<LatLng> points = map.getPolylines().get(0).getPoints();
		// The polyline starts at the fix and ends at the marker, within 1e-5 degrees. The camera
		// centres midway in latitude: LAT 51.5078 and a marker at 51.5080 give 51.5079.
		assertEquals(LAT, points.get(0).latitude, 1e-5);
		assertEquals(nearest.getPosition().longitude, points.get(points.size() - 1).longitude, 1e-5);
		assertEquals((LAT + nearest.getPosition().latitude) / 2, map.getCameraTarget().latitude, 1e-5);
		assertNull(map.getInfoWindowMarker());
	}

	@Test
	public void withoutARouteTheInfoWindowShows() throws Exception {
		startRouted();
		// Points the HTTPS proxy port at a port that was just freed, so route requests fail to
		// connect; the old value is put back afterwards.
		String port = System.getProperty("https.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
		}
		try {
			map.clickMarker(map.getMarkers().get(1));
			// With no route, touching the marker opens its info window instead.
			waitFor(() -> map.getInfoWindowMarker() == map.getMarkers().get(1));
			assertTrue(activity.bInfoWindowOn);
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	@Test
	public void touchingAMarkerRoutesItThenOpensItsInfoWindow() {
		startRouted();
		Marker second = map.getMarkers().get(1);
		// The first touch on an unrouted marker routes it and leaves the info window closed; a
		// second touch on the now-routed marker opens the window.
		String route = routeAfter(() -> map.clickMarker(second));
		assertSame(second, activity.markerShowingDirectionsTo);
		assertNull(map.getInfoWindowMarker());

		map.clickMarker(second);
		assertSame(second, map.getInfoWindowMarker());
		assertEquals("Hard Line", ((TextView) map.getInfoWindow().findViewById(R.id.title)).getText().toString());
		// The description joins the snippet, the route toast and the tweet hint, with a blank line
		// before the hint.
		assertEquals(second.getSnippet() + "\n" + route + "\n\nTouch to tweet Operator \nthat you'll take this exit",
				((TextView) map.getInfoWindow().findViewById(R.id.desc1)).getText().toString());
	}

	@Test
	public void infoButtonTogglesTheInfoWindow() {
		startRouted();
		// Saved so the second press can be checked to restore the route view.
		LatLng routeCentre = map.getCameraTarget();
		activity.findViewById(R.id.info).performClick();
		assertSame(map.getMarkers().get(0), map.getInfoWindowMarker());
		// Opening the window centres the camera on the marker; closing it returns to the route's
		// centre.
		assertSame(map.getMarkers().get(0).getPosition(), map.getCameraTarget());
		activity.findViewById(R.id.info).performClick();
		assertNull(map.getInfoWindowMarker());
		assertEquals(routeCentre.latitude, map.getCameraTarget().latitude, 1e-9);
	}

	@Test
	public void nextRoutesTheNextNearestUntilTheLast() {
		startRouted();
		// Each press routes the next marker in list order, from index 1 to 7; an eighth press
		// finds none left.
		for (int i = 1; i < 8; i++) {
			routeAfter(() -> activity.findViewById(R.id.next).performClick());
			assertSame(map.getMarkers().get(i), activity.markerShowingDirectionsTo);
		}
		activity.findViewById(R.id.next).performClick();
		assertEquals("That's the last one available for display", toast());
	}

	@Test
	public void navigateAndViewOpenMapsAndStreetView() {
		start();
		// Before any fix, all four buttons only report that no hard line exists.
		for (int id : new int[] { R.id.info, R.id.next, R.id.navigate, R.id.view }) {
			activity.findViewById(id).performClick();
			assertEquals("No Hard Line found", toast());
		}
		routeAfter(() -> fix(LAT, LON));
		LatLng target = activity.markerShowingDirectionsTo.getPosition();
		// Driving mode is the default, hence dirflg=driving; the same URL is passed to Street View
		// for its navigate button.
		String url = "http://maps.google.com/maps?saddr=" + LAT + "," + LON + "&daddr=" + target.latitude + ","
				+ target.longitude + "&dirflg=driving";

		activity.findViewById(R.id.navigate).performClick();
		Intent maps = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals(url, maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());

		activity.findViewById(R.id.view).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(StreetviewActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("streetview", view.getStringExtra("displayType"));
		assertEquals(target.latitude, view.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(url, view.getStringExtra("navigation_url"));
	}

	@Test
	public void transportModesAreSavedAndReRouted() {
		startRouted();
		// Each route's seconds are kept to compare modes: walking must take longest and driving
		// least, with biking in between.
		int driving = activity.durationToMarkerInSecs;
		routeAfter(() -> activity.findViewById(R.id.walk).performClick());
		assertTrue(activity.findViewById(R.id.walk).isSelected());
		assertFalse(activity.findViewById(R.id.drive).isSelected());
		assertEquals(activity.WALKING, activity.settings.getInt("transport_mode", -1));
		int walking = activity.durationToMarkerInSecs;
		routeAfter(() -> activity.findViewById(R.id.bike).performClick());
		assertEquals(activity.BIKING, activity.settings.getInt("transport_mode", -1));
		assertTrue(walking > activity.durationToMarkerInSecs && activity.durationToMarkerInSecs > driving);
		routeAfter(() -> activity.findViewById(R.id.drive).performClick());
		assertEquals(driving, activity.durationToMarkerInSecs);

		Marker before = map.getMarkers().get(0);
		// Refresh builds new marker objects, so the first one differs by identity while the count
		// stays eight.
		routeAfter(() -> activity.findViewById(R.id.refresh).performClick());
		assertNotSame(before, map.getMarkers().get(0));
		assertEquals(8, map.getMarkers().size());
	}
}
