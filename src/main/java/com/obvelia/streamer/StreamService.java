package com.obvelia.streamer;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.AppGlobals;

/**
 * Plays a chapter's audio with {@link android.media.MediaPlayer}: from the data directory when it
 * is downloaded, else streamed from the content host. States: 0 idle, 1 stopped, 2 paused,
 * 3 playing.
 */
public class StreamService extends Service {
	public static final int IDLE = 0, STOPPED = 1, PAUSED = 2, PLAYING = 3;

	private static StreamService instance;
	private static volatile int state = IDLE;
	private static String recordingsDir;

	public static int getState() {
		return state;
	}

	public static boolean isPlaying() {
		return state == PLAYING;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	public static void setRecordingsDir(String dir) {
		recordingsDir = dir;
	}

	/** Pauses the playing track. */
	public static void pause() {
		if (state == PLAYING) state = PAUSED;
	}

	/** Stops all playback and the service. */
	public static void stopAll() {
		state = instance != null ? STOPPED : IDLE;
		if (instance != null) instance.stopSelf();
	}

	/**
	 * The intent a screen starts instead of itself when the app's start did not run in this
	 * process (a screen restored after the process was killed): the title screen, which loads the
	 * library. The screen is finished; it starts the intent in onDestroy.
	 */
	public static Intent redirectIntent(Activity activity) {
		if (AppGlobals.selectedTrs >= 0 || AppGlobals.titleActivityClass == null) return null;
		activity.finish();
		return new Intent(activity, AppGlobals.titleActivityClass)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		state = IDLE;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
