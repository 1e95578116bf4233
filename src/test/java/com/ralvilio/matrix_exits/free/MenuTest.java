/*
 * Drives the options menu. It chooses a send type in the Send settings dialog and checks the mail
 * or share intent that touching the info window starts. It also checks the menu items' dialogs and
 * intents, and that the send type, transport mode and counters survive a destroy and restart.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {
	/** Chooses a send type in the menu's Send settings, as the user does. */
	void chooseSendType(int position) {
		// The position is the list index of the item to check; pressing OK applies the choice, and
		// idling runs what it posts.
		shadowOf(activity).clickMenuItem(R.id.send_settings);
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(settings).clickOnItem(position);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	String tweetText() {
		// Rebuilds the expected message from the nearest marker's data and the current route's
		// duration, so it depends on startRouted having run.
		return "Operator,\nExiting the Matrix at location " + activity.marker_data[0].lat + "," + activity.marker_data[0].lon
				+ ". Will reach the hard line within " + activity.durationToMarker + ". Ring it!";
	}

	@Test
	public void gmailAndShareSendTypesSendTheHardLine() {
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivityGmail";
		startRouted();
		// Registers a Gmail compose activity for plain-text sends, so the app can find Gmail and
		// address it directly.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), gmail);
		chooseSendType(activity.SEND_GMAIL);
		// The info button opens the routed marker's info window, which clickInfoWindow then
		// touches.
		activity.findViewById(R.id.info).performClick();
		map.clickInfoWindow();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals("message/html", mail.getType());
		assertEquals("Exiting the matrix!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body is the message plus a period; trim removes surrounding whitespace from the
		// formatted text.
		assertEquals(tweetText() + ".", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		chooseSendType(activity.SEND_SMS);
		map.clickInfoWindow();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(tweetText(), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuItemsAndWhatIsSavedAcrossStarts() {
		start();
		shadowOf(activity).clickMenuItem(R.id.howtoplay);
		assertEquals("How to play", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(activity).clickMenuItem(R.id.upgrade);
		assertEquals("http://play.google.com/store/apps/developer?id=RalviLio",
				shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		chooseSendType(activity.SEND_GMAIL);
		activity.findViewById(R.id.walk).performClick();
		// Counters set directly on the activity are expected to be saved when it stops and read
		// back on the next start.
		activity.numMatrixExits = 3;
		activity.numAgentCuts = 2;
		controller.pause().stop().destroy();

		// A second start in the same test reuses the shared preferences, so numOnCreates reaches
		// 2.
		start();
		assertEquals(activity.SEND_GMAIL, activity.send_type);
		assertTrue(activity.findViewById(R.id.walk).isSelected());
		assertEquals(2, activity.numOnCreates);
		shadowOf(activity).clickMenuItem(R.id.stats);
		assertEquals("Number of times you exited the Matrix: 3\n\nNumber of times an Agent cut the Hard Line: 2",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aboutScreenShowsTheApp() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		TextView text = (TextView) shadowOf(about).getContentView();
		assertTrue(text.getText().toString().startsWith("Matrix Exits"));
	}
}
