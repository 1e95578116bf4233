/*
 * Shows the static about layout when the menu's About item starts this activity, as MenuTest
 * checks.
 */
package com.ralvilio.matrix_exits.free;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About screen of the menu.
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
