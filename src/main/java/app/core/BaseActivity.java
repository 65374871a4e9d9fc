package app.core;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: knows whether it is shown and registers itself as the current
 * activity that {@link AppGlobals#currentActivity()} returns.
 */
public class BaseActivity extends AppCompatActivity {
	private boolean active;

	public boolean isActive() {
		return active;
	}

	/** The content frame, where a TopSnackbar is shown. */
	public View getRootView() {
		return findViewById(android.R.id.content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobals.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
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
		if (AppGlobals.currentActivity() == this) AppGlobals.setCurrentActivity(null);
		super.onDestroy();
	}
}
