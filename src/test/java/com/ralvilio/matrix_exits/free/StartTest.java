/*
 * Checks startup: the screen's buttons and default drive mode, the bundled database file, and the
 * error dialog when Play services is disabled. It also checks that the upgrade prompt appears only
 * on a start whose saved count matches, and what each of its three buttons does.
 */
package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheScreenAndOpensTheBundledDatabase() {
		start();
		assertNotNull(map);
		for (int id : new int[] { R.id.info, R.id.next, R.id.navigate, R.id.view }) {
			assertTrue(activity.findViewById(id) instanceof Button);
		}
		assertTrue(((ImageButton) activity.findViewById(R.id.drive)).isSelected());
		assertFalse(((ImageButton) activity.findViewById(R.id.walk)).isSelected());
		assertNotNull(activity.db);
		assertTrue(new File(activity.dbPath).exists());
	}

	@Test
	public void withoutPlayServicesTheErrorDialogShowsAndTheActivityStartsAndStops() {
		// Installing a disabled Play services package leaves map null and makes the activity show
		// an error dialog; the full lifecycle must still run without failing.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		gms.applicationInfo.enabled = false;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		start();
		assertNull(map);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		controller.pause().stop().destroy();
	}

	static List<AlertDialog> upgradePrompts() {
		List<AlertDialog> prompts = new ArrayList<>();
		// Picks out upgrade prompts by their message text among all dialogs shown, since other
		// dialogs may also appear.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog
					&& shadowOf((AlertDialog) dialog).getMessage().toString().contains("Neo version")) {
				prompts.add((AlertDialog) dialog);
			}
		}
		return prompts;
	}

	@Test
	public void theUpgradePromptComesOnceInAStartWhoseCountMatches() {
		// The stored count is preset to 9, so this start's count becomes 10.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
				.putInt("numOnCreates", 9).commit();
		startRouted();
		idle();
		// A refresh and a second route must not bring a second prompt; exactly one is counted.
		routeAfter(() -> activity.findViewById(R.id.refresh).performClick());
		idle();
		assertEquals(1, upgradePrompts().size());
		AlertDialog prompt = upgradePrompts().get(0);

		// Neutral sets upgradeMsgCnt to 100 and positive sets it to 10, as asserted; negative
		// opens the premium app's store page.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(100, activity.upgradeMsgCnt);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(10, activity.upgradeMsgCnt);
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("market://details?id=com.ralvilio.matrix_exits.premium",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherStartsShowNoUpgradePrompt() {
		startRouted();
		idle();
		assertTrue(upgradePrompts().isEmpty());
		controller.pause();
		// A fresh install's first start stores a count of 1 once the activity pauses.
		assertEquals(1, activity.settings.getInt("numOnCreates", 0));
	}
}
