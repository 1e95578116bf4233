/*
 * Shared base for the Robolectric tests. start builds and fully sets up MainActivity and keeps its
 * controller, activity and map; fix feeds a GPS location through the shadow location manager;
 * waitFor pumps the main looper while the app's background threads finish. routeAfter and
 * startRouted combine these, so a test can begin with the first route to the nearest hard line
 * already drawn.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as Android does, plays the device's location service and waits on the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Fix used by most tests; MarkersTest expects eight markers around it from the database.
	 */
	static final double LAT = 51.5078, LON = -0.1273;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	GoogleMap map;

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		map = activity.googleMap;
		return activity;
	}

	void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Both times are set to now, so the fix carries a current timestamp.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// Idling runs the location callback posted to the main looper before the caller continues.
		idle();
	}

	/** Runs the main looper until the condition holds, while the app's own threads work. */
	void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 15 s have passed without the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
			try {
				// The short sleep gives the app's worker threads real time to finish network and
				// database work between looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/** Does what the user does, then waits for the new route's "Distance ..., Duration ..." toast. */
	String routeAfter(Runnable action) {
		// Clearing old toasts keeps an earlier Distance toast from ending the wait at once.
		ShadowToast.reset();
		action.run();
		waitFor(() -> toast() != null && toast().startsWith("Distance"));
		return toast();
	}

	/** The start with a fix near the bundled hard lines, up to the route to the nearest one. */
	void startRouted() {
		start();
		routeAfter(() -> fix(LAT, LON));
	}
}
