/*
 * Shows the about dialog, themed to match the app's dark or light setting, with HTML text built
 * from a format string and the app version. Its OK and share buttons act after a 333 ms delay on
 * the shared handler, and back closes it at once.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.StringRes2;
import app.core.ThemeRes;
import app.util.DataStore;
import app.util.HtmlText;
import app.util.Logger;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class AboutActivity extends BaseActivity {


	private void share() {
		DataStore.share(this, null);
	}


	public void okClicked(View view) {
		AppGlobals.handler.postDelayed(this::finish, 333);
	}

	public void shareClicked(View view) {
		AppGlobals.handler.postDelayed(this::share, 333);
	}

	@Override
	public void onBackPressed() {
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.trace("savedInstanceState=%s",savedInstanceState);
		// The theme must be set before super.onCreate and setContentView, or the views inflate
		// with the default theme.
		setTheme(AppGlobals.darkTheme ? ThemeRes.dialogDark: ThemeRes.dialogLight);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes2.activityAbout);
		final AppCompatTextView aboutText = findViewById(DrawableIds.aboutText);
		aboutText.setText(HtmlText.fromHtml(AppGlobals.formatString(StringRes2.aboutText, AppGlobals.appVersion, 2021)));
	}
}
