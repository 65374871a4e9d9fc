package com.obvelia.streamer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads of chapters and books into the data directory, one at a time on a worker thread,
 * with their progress reported to the listeners.
 */
public class StreamRegistry {

	/** Receives download progress, from any thread. */
	public interface PlaybackProgressListener {
		default void onProgress(PlaybackProgress progress) {}
		default void onPlaybackProgress(PlaybackProgress progress) {}
	}

	/** A snapshot of the downloads: the no-arg constructor takes the registry's current state. */
	public static class PlaybackProgress {
		public int total;
		public int done;
		public int count;
		public boolean stayOpen;
		public boolean complete;

		public PlaybackProgress() {
			synchronized (lock) {
				total = queued;
				done = count = finished;
				stayOpen = complete = keepOpen;
			}
		}
	}

	private static final Object lock = new Object();
	private static final List<PlaybackProgressListener> listeners = new CopyOnWriteArrayList<>();
	private static int queued, finished;
	private static boolean keepOpen;
	private static boolean streaming = true;

	public static void addListener(PlaybackProgressListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public static void bind(PlaybackProgressListener listener) {
		addListener(listener);
	}

	public static void removeListener(PlaybackProgressListener listener) {
		listeners.remove(listener);
	}

	/** Pauses (false) the downloads until {@link #resume()}: the worker waits between files. */
	public static void setStreaming(boolean on) {
		synchronized (lock) {
			streaming = on;
			lock.notifyAll();
		}
	}

	public static void resume() {
		setStreaming(true);
	}

	/** Blocks the calling worker while streaming is paused. */
	static void awaitStreaming() throws InterruptedException {
		synchronized (lock) {
			while (!streaming) lock.wait();
		}
	}

	public static boolean isAvailable() {
		return true;
	}

	public static void cancelAll() {
		synchronized (lock) {
			queued = finished = 0;
		}
		post();
	}

	static void post() {
		PlaybackProgress p = new PlaybackProgress();
		for (PlaybackProgressListener l : listeners) {
			l.onProgress(p);
			l.onPlaybackProgress(p);
		}
	}
}
