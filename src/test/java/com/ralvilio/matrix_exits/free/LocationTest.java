/*
 * Tests how MainActivity reacts to location updates and provider changes. The first fix loads
 * markers and a route, a later far move reloads only after enough untouched time, and stopping the
 * activity stops updates from reaching it.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

public class LocationTest extends AppTest {
	@Test
	public void firstFixRecentresTheMapAndLoadsTheMarkers() {
		start();
		assertEquals("Determining your location...", toast());
		routeAfter(() -> fix(LAT, LON));
		assertEquals(LAT, activity.myLastLocation.getLatitude(), 1e-9);
		assertFalse(map.getMarkers().isEmpty());
	}

	@Test
	public void aFarMoveReloadsOnlyAfterTenSecondsUntouched() {
		startRouted();
		Marker nearest = map.getMarkers().get(0);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		routeAfter(() -> map.clickMarker(map.getMarkers().get(1)));
		// About 2.2 km north, yet within ten seconds of the touch, so the position updates while
		// the marker list keeps the same objects.
		fix(LAT + 0.02, LON);
		assertEquals(LAT + 0.02, activity.myLastLocation.getLatitude(), 1e-9);
		assertSame(nearest, map.getMarkers().get(0));

		// Once more than ten seconds pass untouched, a further move reloads eight markers and
		// routes to a new nearest one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		routeAfter(() -> fix(LAT + 0.04, LON));
		assertEquals(8, map.getMarkers().size());
		assertNotSame(nearest, map.getMarkers().get(0));
		// the camera ends on the new route, between the new position and its nearest hard line
		assertEquals((LAT + 0.04 + map.getMarkers().get(0).getPosition().latitude) / 2,
				map.getCameraTarget().latitude, 1e-5);
	}

	@Test
	public void stopDisconnectsAndTheLostProviderIsReported() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		start();
		// Disabling GPS while the activity is started makes it show its disconnect toast.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals("GPS sisconnected", toast());

		controller.pause().stop();
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// After stop the fix is not delivered, so myLastLocation stays null.
		fix(LAT, LON);
		assertNull(activity.myLastLocation);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		controller.start();
		assertEquals("Connection failed", toast());
	}
}
