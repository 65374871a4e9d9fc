package com.obvelia.streamer;

import android.app.Activity;

import app.core.AppGlobals;

/**
 * An activity's connection to {@link StreamService}.
 */
public class PlaybackController {

	/** Stops playback, then runs the task on the main thread once the player is idle. */
	public static void runWhenIdle(Activity host, Runnable task) {
		StreamService.stopAll();
		AppGlobals.handler.post(task);
	}
}
