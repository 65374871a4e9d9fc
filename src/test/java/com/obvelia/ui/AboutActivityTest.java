/*
 * Opens the About screen and checks its HTML version text, that Share launches a chooser around an
 * ACTION_SEND intent carrying the package name, and that OK finishes the screen.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import app.core.AppGlobals;
import app.core.DrawableIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	private static void click(AboutActivity activity, String label) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text matches; the test fails if none is found.
		found.get(0).performClick();
	}

	@Test
	public void showsVersionAsHtmlSharesTheAppAndOkCloses() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		CharSequence text = ((TextView) activity.findViewById(DrawableIds.aboutText)).getText();
		assertTrue(text.toString(), text.toString().contains("Version 1.0.0") && text.toString().contains("2021"));
		// Exactly one StyleSpan shows that the text was rendered as HTML with one styled part.
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length);

		click(activity, "Share");
		// 400 ms lets the click's posted work run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.obvelia.bible"));

		click(activity, "OK");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(activity.isFinishing());
	}
}
