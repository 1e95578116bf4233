/*
 * Downloads a URL over HttpURLConnection with a 5 s connect timeout and a 10 s read timeout, joins
 * the body as UTF-8 lines and parses it as one JSON object. Any failure along the way is logged
 * and returns null.
 */
package com.ralvilio.matrix_exits.free;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL and parses the reply as one JSON object.
 */
public class JSONParser {

	/** Returns null when the page cannot be fetched or is not a JSON object. */
	public JSONObject getJSONFromUrl(String url) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(10000);
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = br.readLine()) != null) {
				// readLine strips line ends, so they are put back and the text keeps the reply's
				// line breaks.
				sb.append(line).append('\n');
			}
			br.close();
			return new JSONObject(sb.toString());
		} catch(Exception e) {
			Log.e("JSONParser", "Error fetching " + url + ": " + e);
			return null;
		} finally {
			// Disconnecting in finally releases the connection on both the success path and the
			// error path.
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
