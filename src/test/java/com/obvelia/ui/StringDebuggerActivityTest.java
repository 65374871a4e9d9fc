/*
 * Robolectric test of the string debugger screen, run with native graphics so text has real
 * widths. It checks that the spinner starts at the saved font-size index and that the last child
 * of the width row fits inside the window. It then checks that the next and previous actions move
 * the selection, and that both text panes show the same rendered string.
 */
package com.obvelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.AppGlobals;
import app.core.DrawableIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StringDebuggerActivityTest {
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
	public void showsTheListedStringsAndSteps() {
		// Globals are initialised and selectedTrs is set before the activity is built, because
		// setup runs onCreate, which can read them.
		AppGlobals.init(RuntimeEnvironment.getApplication());
		AppGlobals.selectedTrs = 0;
		StringDebuggerActivity activity = Robolectric.buildActivity(StringDebuggerActivity.class).setup().get();
		// Runs work posted to the main looper, so the spinner and text views hold their first
		// values.
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = activity.findViewById(DrawableIds.debugStringSpinner);
		// the list starts at the saved font size index (2 by default)
		assertEquals(2, spinner.getSelectedItemPosition());
		ViewGroup row = activity.findViewById(DrawableIds.debugWidthSource);
		// The right edge of the row's last child, window x plus width, must not pass the decor
		// view's width.
		View next = row.getChildAt(row.getChildCount() - 1);
		int[] at = new int[2];
		next.getLocationInWindow(at);
		assertTrue(next.getWidth() > 0 && at[0] + next.getWidth() <= activity.getWindow().getDecorView().getWidth());
		// One next and two previous actions move the index from 2 to 3, then 2, then 1.
		activity.nextClicked(null);
		activity.prevClicked(null);
		activity.prevClicked(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, spinner.getSelectedItemPosition());
		// both panes show the selected string, its placeholders filled and its HTML rendered
		String english = ((TextView) activity.findViewById(DrawableIds.debugEnglishText)).getText().toString();
		assertEquals(english, ((TextView) activity.findViewById(DrawableIds.debugLocalText)).getText().toString());
		// "Version STRING" shows that the placeholder was filled, and the missing "<b>" shows the
		// markup was rendered rather than printed.
		assertTrue(english, english.startsWith("Bible") && english.contains("Version STRING") && !english.contains("<b>"));
	}
}
