/*
 * Checks where markers come from. With the bundled database there are eight hard lines with
 * multi-line snippets in nearest-first order; without it, the markers come from the amenities
 * server's reply.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.Test;

public class MarkersTest extends AppTest {
	@Test
	public void nearestHardLinesComeFromTheBundledDatabase() {
		start();
		// Refresh before any fix only asks the user to wait.
		activity.findViewById(R.id.refresh).performClick();
		assertEquals("Please wait for your location to be determined", toast());

		routeAfter(() -> fix(LAT, LON));
		List<Marker> markers = map.getMarkers();
		assertEquals(8, markers.size());
		assertEquals("Hard Line", markers.get(0).getTitle());
		assertEquals("Trafalgar Square\nOperator: BT\nFee: yes\nWheelchair: no\nNetwork: BT\nPhone: +44 20 7930 0001",
				markers.get(0).getSnippet());
		assertEquals("Whitehall\nOperator: New World Payphones\nFee: no\nWheelchair: yes\nNetwork: NWP\n"
				+ "Phone: +44 20 7930 0004\nBackrest: no", markers.get(1).getSnippet());
		assertTrue(markers.get(2).getSnippet().startsWith("Charing Cross Road"));
		assertSame(markers.get(0), activity.markerShowingDirectionsTo);
	}

	@Test
	public void withoutTheDatabaseMarkersComeFromTheAmenitiesServer() {
		start();
		// Dropping db makes the activity fall back to the server query.
		activity.db = null;
		routeAfter(() -> fix(LAT, LON));
		assertEquals(4, map.getMarkers().size());
		assertEquals("Duncannon Street\nOperator: BT\nFee: yes", map.getMarkers().get(0).getSnippet());
		assertEquals("Network: BT\nBackrest: no", map.getMarkers().get(2).getSnippet());
		assertEquals("2004", activity.marker_data[3].id);

		// A search term with no matches empties the map and shows the not-found toast.
		activity.searchStr = "bench";
		activity.findViewById(R.id.refresh).performClick();
		waitFor(() -> "No Hard Line found".equals(toast()));
		assertTrue(map.getMarkers().isEmpty());
	}
}
