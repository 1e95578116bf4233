/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry): the
 * stand-in services of stubs/ are there unless the device has the Play services app disabled.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled
					? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing Play services package counts as success here; Google's check returns
			// SERVICE_MISSING instead.
			return ConnectionResult.SUCCESS;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
