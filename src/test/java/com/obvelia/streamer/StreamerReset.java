package com.obvelia.streamer;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Collection;

import app.core.AppGlobals;
import app.core.LibraryManager;

/**
 * Before each Robolectric test (all test classes share one JVM and its static fields): the
 * player's static state as at the app's start, so that no screen, service or download left by an
 * earlier test acts in the next one. Registered in src/test/resources/META-INF/services.
 */
public class StreamerReset implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		// Names must match the declared fields: a renamed field makes every test fail in setup.
		reset(StreamService.class, null, "listeners", "tickers", "instance", "state", "playing", "lastPlayed",
				"pendingRef", "autoResume", "skipIntro", "backgroundMode");
		// Set after the reset, which would leave it false.
		StreamService.setExceptFirst(true);
		reset(StreamRegistry.class, null, "listeners", "fileCap");
		StreamRegistry.cancelAll();
		// Set after the reset clears the registry's fields.
		StreamRegistry.setStreaming(true);
		reset(ServiceHolder.class, ServiceHolder.getInstance(), "listeners", "started");
		if (AppGlobals.appContext != null) { // else no test has loaded the notification yet
			AudioNotifier.isShowing = false;
			AudioNotifier.resetPlayState();
		}
		reset(LibraryManager.class, null, "libraryListeners", "active");
		LibraryManager.setFollowPlayback(true);
		AppGlobals.criticalFailure = false; // a failure an earlier test reported
	}

	/** Empties the named collections and clears the other named fields (null, false, 0). */
	private static void reset(Class<?> type, Object owner, String... names) {
		try {
			for (String name : names) {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				// owner is null for static fields.
				Object value = f.get(owner);
				// Cleared in place, so the same collection object stays in the field.
				if (value instanceof Collection) ((Collection<?>) value).clear();
				else if (f.getType() == boolean.class) f.setBoolean(owner, false);
				else if (f.getType() == int.class) f.setInt(owner, 0);
				else f.set(owner, null);
			}
		} catch (ReflectiveOperationException e) {
			// Makes a field name that no longer matches fail the test run.
			throw new IllegalStateException(e);
		}
	}
}
