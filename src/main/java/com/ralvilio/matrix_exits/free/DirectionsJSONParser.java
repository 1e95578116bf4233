/*
 * Turns a Directions JSON reply into one list of string maps per route. parse walks routes, legs
 * and steps, uses entry to build one-key maps, and feeds each step's encoded polyline through
 * decodePoly, so the points are appended in order after the summary maps.
 */
package com.ralvilio.matrix_exits.free;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a Google Directions reply. Each route becomes a list whose first three maps hold
 * "distance" (text), "duration" (text) and "duration_seconds", followed by one map with "lat" and
 * "lng" per point of the route's decoded step polylines.
 */
public class DirectionsJSONParser {

	/**
	 * Throws JSONException when any expected key is missing, so one malformed route aborts the
	 * whole result; an empty routes array yields an empty list.
	 */
	public List<List<HashMap<String,String>>> parse(JSONObject jObject) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String,String>>>();
		JSONArray jRoutes = jObject.getJSONArray("routes");

		for(int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");

			for(int j = 0; j < jLegs.length(); j++) {
				JSONObject jLeg = jLegs.getJSONObject(j);
				// the route's summary comes from its first leg
				if(j == 0) {
					path.add(entry("distance", jLeg.getJSONObject("distance").getString("text")));
					path.add(entry("duration", jLeg.getJSONObject("duration").getString("text")));
					// The duration value is read with getString, so the seconds stay text in the
					// map.
					path.add(entry("duration_seconds", jLeg.getJSONObject("duration").getString("value")));
				}
				JSONArray jSteps = jLeg.getJSONArray("steps");
				for(int k = 0; k < jSteps.length(); k++) {
					String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					for(double[] point : decodePoly(polyline)) {
						HashMap<String, String> hm = entry("lat", Double.toString(point[0]));
						hm.put("lng", Double.toString(point[1]));
						path.add(hm);
					}
				}
			}
			routes.add(path);
		}
		return routes;
	}

	private HashMap<String, String> entry(String key, String value) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(key, value);
		return hm;
	}

	/** Decodes Google's encoded polyline format into latitude, longitude pairs. */
	private List<double[]> decodePoly(String encoded) {
		List<double[]> poly = new ArrayList<double[]>();
		int index = 0, lat = 0, lng = 0;

		while(index < encoded.length()) {
			int[] delta = new int[2];
			for(int c = 0; c < 2; c++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 is a 5-bit chunk, and bit 0x20 marks that another
					// chunk follows: a character with code 95 gives b = 32, which continues the
					// value, while code 63 gives 0 and ends it.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while(b >= 0x20);
				// The low bit holds the sign: result 3 becomes ~1 = -2, and result 4 becomes 2.
				delta[c] = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
			}
			// Values are deltas from the previous point, so lat and lng accumulate; dividing by
			// 1E5 gives degrees, e.g. 5150785 becomes 51.50785.
			lat += delta[0];
			lng += delta[1];
			poly.add(new double[] { lat / 1E5, lng / 1E5 });
		}
		return poly;
	}
}
