/*
 * Checks UiUtils against a BaseActivity built by Robolectric: a two-button dialog that closes
 * before calling back, a TopSnackbar added as the root view's last child that stays while its
 * callback says active, the keep-screen-on flag, dp conversion and timestamp text.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.core.AppGlobals;
import app.core.BaseActivity;

import com.obvelia.topsnackbar.TopSnackbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
	private BaseActivity activity;

	@Before
	public void setUp() {
		AppGlobals.init(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	@Test
	public void dialogButtonClosesTheDialogThenCallsBack() {
		AtomicInteger clicked = new AtomicInteger();
		// With zero resource ids the positive button reads Yes.
		AlertDialog dialog = UiUtils.showDialog2Buttons(activity, 0, "Delete?", 0, 0, (d, which) -> clicked.set(which));
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Right after the click the dialog still shows; 400 ms of looper time later it is gone and
		// the callback has the negative button.
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(dialog.isShowing());
		assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked.get());
	}

	@Test
	public void snackbarShowsAtTopWhileItsCallbackSaysActive() {
		AtomicInteger checks = new AtomicInteger();
		TopSnackbar bar = UiUtils.makeSnackbarWithAction("Downloading", 2000, "STOP")
				.setCallback(b -> checks.incrementAndGet() < 2);
		bar.show();
		ViewGroup root = (ViewGroup) activity.getRootView();
		// The bar's layout is the last view added to the root, with the message first and the
		// action second.
		LinearLayout shown = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
		assertEquals("Downloading", ((TextView) shown.getChildAt(0)).getText().toString());
		assertEquals("STOP", ((TextView) shown.getChildAt(1)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(shown.getParent() != null);      // first check: still active
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(shown.getParent() == null);      // second check: gone
	}

	@Test
	public void screenFlagDpSizesAndTimesFollowTheirArguments() {
		UiUtils.setKeepScreenOn(activity, true);
		assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// dpToPx follows density, not xdpi, so raising xdpi leaves 40 dp unchanged.
		metrics.xdpi = metrics.densityDpi * 1.25f; // a screen denser than its density bucket
		assertEquals(Math.round(40 * metrics.density), UiUtils.dpToPx(activity, 40));
		java.util.Calendar evening = java.util.Calendar.getInstance();
		evening.set(2026, java.util.Calendar.JANUARY, 5, 19, 30, 0);
		// formatTimestamp writes day-month-year and 24-hour time in the default time zone.
		assertEquals("05-01-2026 19:30:00", UiUtils.formatTimestamp(evening.getTimeInMillis()));
	}
}
