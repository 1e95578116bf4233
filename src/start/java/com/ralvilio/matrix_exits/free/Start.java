/*
 * Runs the app once under Robolectric as a command-line demo. run starts MainActivity, feeds it
 * one location fix from the lat and lon system properties and waits for a route or not-found
 * toast, then prints the markers and the route size. show keeps running counts of toasts and
 * dialogs, so each call prints only what appeared since the previous call.
 */
package com.ralvilio.matrix_exits.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * The app's start (mvn -Pstart test -Dlat=.. -Dlon=..): Robolectric hosts MainActivity as Android would,
 * the run plays the device and hands the fix to its location service, and what the screen shows is printed.
 */
public class Start extends AppTest {
	/**
	 * Counts already printed by show; they index into Robolectric's ever-growing lists of shown
	 * toasts and dialogs.
	 */
	int toastsShown, dialogsShown;

	@Test
	public void run() {
		start();
		show();
		double lat = Double.parseDouble(System.getProperty("lat", "51.5078476548"));
		double lon = Double.parseDouble(System.getProperty("lon", "-0.1273244619"));
		System.out.println("[location fix] " + lat + "," + lon);
		fix(lat, lon);
		// Either toast ends the wait: a route was drawn, or nothing was found. Otherwise waitFor
		// fails after its timeout.
		waitFor(() -> toast() != null && (toast().startsWith("Distance") || toast().startsWith("No ")));
		show();
		for (Marker marker : map.getMarkers()) {
			// The routed marker is the one the activity is currently showing directions to;
			// snippet lines are indented for reading.
			System.out.println("[marker] " + marker.getTitle() + " at " + marker.getPosition().latitude + ","
					+ marker.getPosition().longitude + (marker == activity.markerShowingDirectionsTo ? " (routed)" : "")
					+ "\n    " + marker.getSnippet().replace("\n", "\n    "));
		}
		if (!map.getPolylines().isEmpty()) {
			System.out.println("[route] " + map.getPolylines().get(0).getPoints().size() + " points to the routed marker");
		}
	}

	/** Prints the toasts and dialogs shown since the last call. */
	void show() {
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (Toast shown : toasts.subList(toastsShown, toasts.size())) {
			System.out.println("[toast] " + ((TextView) shown.getView().findViewById(R.id.toast_text)).getText());
		}
		toastsShown = toasts.size();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (Dialog dialog : dialogs.subList(dialogsShown, dialogs.size())) {
			System.out.println("[dialog] " + (dialog instanceof AlertDialog
					? shadowOf((AlertDialog) dialog).getMessage() : dialog.toString()));
		}
		dialogsShown = dialogs.size();
	}
}
