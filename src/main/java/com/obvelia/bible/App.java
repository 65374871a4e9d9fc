/*
 * Sets up the process at startup: installs a handler that logs any uncaught exception and ends the
 * process, initializes AppGlobals, then fills in file names, theme, start activity classes and
 * debug mode for the rest of the app.
 */
package com.obvelia.bible;

import app.core.AppGlobals;
import app.util.Logger;
import com.obvelia.ui.MainActivity;

import android.app.Application;

/**
 * class App - Main Application.
 */
public class App extends Application {
	@Override
	public void onCreate() {
		Logger.debugStack();
		super.onCreate();
		// Installed before AppGlobals.init, so an exception thrown during setup is also logged and
		// exits.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			Logger.error("UncaughtRuntime Exception %s", e);
			System.exit(-1); // force the app to exit
		});
		// setup application globals
		AppGlobals.init(this);
		AppGlobals.indexFileName = "index.json";
		AppGlobals.favoritesName = AppGlobals.getString(R.string.favorites);
		AppGlobals.themeRes = AppGlobals.darkTheme ? R.style.DarkAppTheme : R.style.AppTheme;
		AppGlobals.titleActivityClass = TitleActivity.class;
		AppGlobals.mainActivityClass = MainActivity.class;
		AppGlobals.appKey = "YOUR_APP_ID";
		// Debug mode is always the inverse of the release flag.
		AppGlobals.debugMode = !AppGlobals.release;
	}

	@Override
	public void onTerminate() {
		Logger.errorStack();
		AppGlobals.shutdown();
		super.onTerminate();
	}
}
