/*
 * Opens the critical-failure screen with a source and message in its intent and checks that both
 * appear and that the window is nearly as wide as the screen.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.core.AppGlobals;
import app.core.DrawableIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CriticalFailActivityTest {
	// OK, back and pause call System.exit, which would end the test JVM: the screen is only shown.
	@Test
	public void showsThePassedSourceAndMessage() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		// errSrc and errMsg are the extras the screen shows in its source and message fields.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CriticalFailActivity.class)
				.putExtra("errSrc", "Index (2)").putExtra("errMsg", "index.json: bad JSON");
		CriticalFailActivity activity = Robolectric.buildActivity(CriticalFailActivity.class, intent)
				.setup().get();
		assertTrue(activity.getWindow().getDecorView().getWidth() >= 304); // the platform's 95% of a 320 dp screen
		assertEquals("Index (2)", ((TextView) activity.findViewById(DrawableIds.errorSource)).getText().toString());
		assertEquals("index.json: bad JSON", ((TextView) activity.findViewById(DrawableIds.errorMessage)).getText().toString());
	}
}
