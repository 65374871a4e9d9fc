/*
 * Shows an error screen whose source and message come from the intent extras "errSrc" and
 * "errMsg". The OK button, back and any pause all end the whole process with exit status -2
 * instead of returning to the app.
 */
package com.obvelia.ui;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.DrawableIds;
import app.core.LayoutRes2;
import app.core.ThemeRes;
import app.util.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class CriticalFailActivity extends BaseActivity {


	public void okClicked(View view) {
		System.exit(-2);
	}


	@Override
	public void onBackPressed() {
		System.exit(-2);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.trace("savedInstanceState=%s", savedInstanceState);
		setTheme(AppGlobals.darkTheme ? ThemeRes.dialogDark : ThemeRes.dialogLight);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes2.activityCriticalFail);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the layout's own texts stay in place.
		if (extras == null) return;
		AppCompatTextView tv = findViewById(DrawableIds.errorSource);
		tv.setText(extras.getString("errSrc"));
		tv = findViewById(DrawableIds.errorMessage);
		tv.setText(extras.getString("errMsg"));
	}


	@Override
	protected void onPause() {
		// Exit runs before super.onPause, so leaving the screen in any way also ends the process.
		System.exit(-2);
		super.onPause();
	}
}
