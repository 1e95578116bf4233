/*
 * Tests StreetviewActivity in both display types. open builds the intent with the coordinates,
 * navigation URL, page URL, premium flag and title. Each test checks what the WebView loads,
 * whether ads show, and the JavaScript bridge or the buttons.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StreetviewTest {
	static final String NAVIGATION = "http://maps.google.com/maps?saddr=51.5,-0.12&daddr=51.51,-0.13&dirflg=h";

	/**
	 * displayType picks the mode: streetview loads the bundled HTML page, while a key such as
	 * yelp_mobile_url loads the URL stored under that extra. premium true removes the ads
	 * container.
	 */
	static StreetviewActivity open(String displayType, boolean premium) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StreetviewActivity.class)
				.putExtra("displayType", displayType).putExtra("lat", 51.51).putExtra("lon", -0.13)
				.putExtra("navigation_url", NAVIGATION).putExtra("yelp_mobile_url", "http://m.yelp.com/biz/dishoom")
				.putExtra("bPremiumApp", premium).putExtra("title", "Nearest Hard Line");
		return Robolectric.buildActivity(StreetviewActivity.class, intent).setup().get();
	}

	@Test
	public void streetViewPageGetsTheCoordinatesAndClosesWhereThereIsNone() throws Exception {
		StreetviewActivity streetview = open("streetview", false);
		WebView page = (WebView) streetview.findViewById(R.id.webview);
		assertEquals("file:///android_asset/streetview.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(((ViewGroup) streetview.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);

		// The page calls this bridge under the name Android to read the coordinates and to report
		// that no panorama exists.
		StreetviewActivity.JavaScriptInterface bridge =
				(StreetviewActivity.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
		assertEquals(51.51, bridge.getLat(), 1e-9);
		assertEquals(-0.13, bridge.getLon(), 1e-9);
		// That message makes the activity show a dialog instead of a toast; the dialog's button
		// closes the activity once the looper runs.
		bridge.showToast("no panorama");
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Streetview is not available at this location", shadowOf(none).getMessage().toString());
		none.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(streetview.isFinishing());
	}

	@Test
	public void webPageModeWithoutAdsAndItsButtons() {
		StreetviewActivity web = open("yelp_mobile_url", true);
		WebView page = (WebView) web.findViewById(R.id.webview);
		assertEquals("http://m.yelp.com/biz/dishoom", shadowOf(page).getLastLoadedUrl());
		assertNull(web.findViewById(R.id.ads));
		assertEquals("Nearest Hard Line", web.getTitle().toString());

		// Navigate hands the stored navigation URL to Google Maps; back finishes the activity.
		web.findViewById(R.id.st_navigate).performClick();
		Intent maps = shadowOf(web).getNextStartedActivity();
		assertEquals(NAVIGATION, maps.getDataString());
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		web.findViewById(R.id.st_back).performClick();
		assertTrue(web.isFinishing());
	}
}
