/*
 * Runs the app's Yelp search under Robolectric, with a geocoder shadow that knows three fixed
 * streets. It first waits for a route line, then checks which businesses become markers, which one
 * is routed to, and how their order is kept. Last, it checks that a search whose geocoding fails
 * shows a toast and leaves no markers.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = YelpTest.HostGeocoder.class)
public class YelpTest extends AppTest {
	/** The host's geocoder, which knows the streets of the Yelp data server's restaurants but one. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static final Object[][] STREETS = { { "28-29 Gerrard St", 51.5117, -0.1315 },
				{ "12 Upper St Martin's Ln", 51.5124, -0.1269 }, { "98 Strand", 51.5101, -0.1215 } };

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			for (Object[] street : STREETS) {
				// Prefix match, so a full address that begins with a listed street finds it; an
				// address that begins with none gives an empty list.
				if (name.startsWith((String) street[0])) {
					Address address = new Address(Locale.UK);
					address.setLatitude((Double) street[1]);
					address.setLongitude((Double) street[2]);
					found.add(address);
				}
			}
			return found;
		}
	}

	@Test
	public void yelpBusinessesAreRankedGeocodedAndTheNearestGeocodedOneRouted() {
		start();
		fix(LAT, LON);
		waitFor(() -> !map.getPolylines().isEmpty());
		routeAfter(() -> activity.display_markers(activity.YELP_API, "restaurants"));
		assertEquals(3, map.getMarkers().size());
		Marker routed = activity.markerShowingDirectionsTo;
		assertEquals("Franco Manca", routed.getTitle());
		assertEquals("98 Strand, London, WC2R 0EW, GB\nYelp rating: 4.0\nNumber of reviews: 320", routed.getSnippet());
		assertEquals(51.5101, routed.getPosition().latitude, 1e-9);
		// The business first in marker_sorted_list is not the routed marker, so the route goes to
		// a different business than the top-ranked one.
		assertEquals("Burger Corner", activity.marker_data[activity.marker_sorted_list[0]].name);

		// The three markers from the first search must be gone afterwards, so a failed search
		// clears the map rather than keeping the old results.
		activity.display_markers(activity.YELP_API, "fast+food");
		waitFor(() -> "Geocoding fails please retry later".equals(toast()));
		assertTrue(map.getMarkers().isEmpty());
	}
}
