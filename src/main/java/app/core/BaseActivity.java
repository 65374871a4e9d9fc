package app.core;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: knows whether it is shown and registers itself as the current
 * activity that {@link AppGlobals#currentActivity()} returns.
 */
public class BaseActivity extends AppCompatActivity {
	private boolean active;

	/** A spinner listener that needs only the selection. */
	public interface ItemSelectedListener extends AdapterView.OnItemSelectedListener {
		@Override
		default void onNothingSelected(AdapterView<?> parent) { }
	}

	private static final String SAVED_STATE_KEY = "savedState";
	/**
	 * Holds every screen from onCreate until its onDestroy.
	 */
	private static final List<BaseActivity> liveActivities = new ArrayList<>();
	/**
	 * windowMode must be set before this class's onCreate runs, since it reads the mode there.
	 */
	private int windowMode, launchAction;

	public boolean isActive() {
		return active;
	}

	/**
	 * Window features, set before onCreate: bit 1 hides the window title (the layout has its own
	 * toolbar), bit 2 resizes the window for the soft keyboard.
	 */
	protected void setWindowMode(int mode) {
		windowMode = mode;
	}

	/** Closes the options menu and the bars (TopSnackbar) shown over the screen's layout. */
	public void dismissPopups() {
		closeOptionsMenu();
		// Keeps the first child, the screen's layout, and removes whatever was added above it,
		// newest first.
		android.view.ViewGroup frame = (android.view.ViewGroup) getRootView();
		while (frame != null && frame.getChildCount() > 1) frame.removeViewAt(frame.getChildCount() - 1);
	}

	/** The content frame, where a TopSnackbar is shown. */
	public View getRootView() {
		return findViewById(android.R.id.content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is added, so this comes before
		// super.onCreate.
		if ((windowMode & 1) != 0) supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if ((windowMode & 2) != 0) getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		AppGlobals.setCurrentActivity(this);
		liveActivities.add(this);
		// An intent may ask for an action (2 playlists, 3 history); otherwise a fresh start
		// restores the saved state (1) when there is one.
		launchAction = getIntent().getIntExtra("launchAction", 0);
		// An explicit action wins; a saved state only turns a plain start into a restore.
		if (launchAction == 0 && getRestoredState() != null) launchAction = 1;
	}

	/** True only for the main screen. */
	public boolean isMainActivity() {
		return false;
	}

	public boolean hasLaunchAction() {
		return launchAction != 0;
	}

	/** 0 none, 1 restore the saved state, 2 open the playlists, 3 open the history. */
	public int getLaunchAction() {
		return launchAction;
	}

	/** The state string {@link #saveState()} keeps; null keeps none. */
	public String getSavedState() {
		return null;
	}

	public void saveState() {
		String state = getSavedState();
		// A null state leaves the earlier saved string in place rather than removing it.
		if (state != null) AppGlobals.prefs.edit().putString(SAVED_STATE_KEY, state).apply();
	}

	public String getRestoredState() {
		// Before AppGlobals.init, prefs is null and there is no saved state.
		return AppGlobals.prefs == null ? null : AppGlobals.prefs.getString(SAVED_STATE_KEY, null);
	}

	/** The playlist id the screen was started with (the int extra "playListId"), or null. */
	public String getPlaylistIdArg() {
		return getIntent().hasExtra("playListId") ? String.valueOf(getIntent().getIntExtra("playListId", 0)) : null;
	}

	/** Takes back what {@link #saveState()} kept, on resume; the base keeps nothing. */
	protected void restoreState() { }

	/** Lets go what the screen holds while it is not shown, on pause; the base holds nothing. */
	protected void releaseResources() { }

	public static void clearSavedState() {
		AppGlobals.prefs.edit().remove(SAVED_STATE_KEY).apply();
	}

	/** Follows the night mode setting, rebuilding the screen when it changed. */
	protected void applyScreenSettings() {
		boolean dark = AppGlobals.prefs.getBoolean("nightMode", false);
		if (dark == AppGlobals.darkTheme) return;
		AppGlobals.darkTheme = dark;
		// darkTheme is updated before recreate, so the new instance sees the new value and the
		// check above returns early.
		recreate();
	}

	/** Reads the display settings the pages draw with. */
	protected void applyDisplaySettings() {
		AppGlobals.showRed = AppGlobals.prefs.getBoolean("showRed", true);
	}

	/** Finishes every screen of the app that is still alive. */
	public static void finishAll() {
		// Iterates a copy, because onDestroy removes screens from the list.
		for (BaseActivity activity : new ArrayList<>(liveActivities)) activity.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The launch action only holds between onCreate and the first onResume; after that it is
		// acted on no more.
		launchAction = 0;
		active = true;
		AppGlobals.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A newer screen that has already made itself current stays current.
		if (AppGlobals.currentActivity() == this) AppGlobals.setCurrentActivity(null);
		liveActivities.remove(this);
		super.onDestroy();
	}
}
