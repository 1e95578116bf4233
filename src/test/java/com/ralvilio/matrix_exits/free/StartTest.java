package com.ralvilio.matrix_exits.free;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;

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
		assertEquals("Determining your location...", toast());
	}
}
