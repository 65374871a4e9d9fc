package com.obvelia.streamer;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.StringRes2;
import app.util.VerseRef;

/**
 * An activity's connection to {@link StreamService}: plays, pauses, moves along the playlist, and
 * hands the service's events to the handler it is given and to its listeners. Between
 * {@link #detach()} and {@link #attach} the handler is hidden.
 */
public class PlaybackController {

	/** Playback events for a screen; every method does nothing by default. */
	public interface Listener {
		/** Once a second while playing: position and duration in ms, and the book. */
		default void onProgress(int position, int msecs, int bookId) {}
		default void onStateChanged(int currentPos, int duration, int playbackState) {}
		default void onProgress(int percent, int position, int duration, int playbackState) {}
		default void onNowPlayingChanged(VerseRef track, boolean playing) {}
		default void onStopped() {}
		default void onPlaybackStopped() {}
		default void onReset() {}
		default void onPrevUnavailable() {}
		default void onError(String text) {}
		default void onNotice(String text) {}
		default void onConnectionChanged(boolean connected) {}
	}

	private final BaseActivity activity;
	private final StreamService.Listener handler;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is handed out.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Held as one instance: removeTicker must get the same object addTicker got, and a new method
	 * reference would not match it.
	 */
	private final Runnable progressTick = this::tick;
	private boolean attached;

	private final StreamService.Listener events = new StreamService.Listener() {
		@Override
		public void onVerseChanged(VerseRef ref) {
			for (Listener l : listeners) l.onNowPlayingChanged(ref, true);
		}

		@Override
		public void onStopped() {
			// Each listener gets the three calls in this order before the next listener is called.
			for (Listener l : listeners) {
				l.onNowPlayingChanged(null, false);
				l.onStopped();
				l.onPlaybackStopped();
			}
		}

		@Override
		public void onFailed(VerseRef vrl, StreamEvent event) {
			for (Listener l : listeners) l.onError(AppGlobals.getString(StringRes2.playbackFailed));
		}
	};

	public PlaybackController(BaseActivity activity, StreamService.Listener handler) {
		this.activity = activity;
		this.handler = handler;
		// A new controller is connected at once, with no listener yet.
		attach(null);
	}

	/** Stops playback, then runs the task on the main thread once the player is idle. */
	public static void runWhenIdle(Activity host, Runnable task) {
		StreamService.stopAll();
		// Posted, so the task runs after the current main-thread message rather than inside
		// stopAll.
		AppGlobals.handler.post(task);
	}

	/** Connects (again, when the screen resumes), adding the listener when one is given. */
	public void attach(Listener listener) {
		addListener(listener);
		// Unhidden before it is registered again; registration ignores duplicates, so repeated
		// attaches add nothing.
		handler.hidden = false;
		StreamService.addListener(handler);
		StreamService.addListener(events);
		StreamService.addTicker(progressTick);
		attached = true;
		for (Listener l : listeners) l.onConnectionChanged(true);
	}

	/** The screen is paused: its handler is hidden and the progress stops. */
	public void detach() {
		// The handler stays registered, only hidden; release is what removes it.
		attached = false;
		handler.hidden = true;
		StreamService.removeTicker(progressTick);
		StreamService.removeListener(events);
	}

	/** Disconnects the handler from the service. */
	public void release() {
		detach();
		StreamService.removeListener(handler);
		handler.release();
		for (Listener l : listeners) l.onConnectionChanged(false);
	}

	/** Runs the action on the connected controller. */
	public void whenConnected(Runnable action) {
		if (!attached) attach(null);
		action.run();
	}

	/** Adds a listener; while a track plays or is paused, it is told so, as on a change. */
	public void addListener(Listener l) {
		if (l == null || listeners.contains(l)) return;
		listeners.add(l);
		// A listener added mid-track learns the current track without waiting for the next change.
		if (StreamService.getPlaying() != null) l.onNowPlayingChanged(StreamService.getPlaying(), StreamService.isPlaying());
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/**
	 * Plays {@code ref} (null: the track that plays now again, else nothing) after {@code delayMs};
	 * with {@code switchTab} the handler shows it first.
	 */
	public void play(VerseRef ref, boolean switchTab, int delayMs) {
		// A paused track is not taken: isPlaying is true only in PLAYING.
		final VerseRef track = ref != null ? ref : StreamService.isPlaying() ? StreamService.getPlaying() : null;
		if (track == null) {
			handler.onNothingToPlay(null);
			return;
		}
		if (switchTab) handler.showRef(track);
		// The delayed play is not cancelled by detach or release.
		AppGlobals.handler.postDelayed(() -> StreamService.play(activity, track), delayMs);
	}

	public void pause() {
		StreamService.pause();
	}

	public void resume() {
		StreamService.resume();
	}

	public void stop() {
		StreamService.stopAll();
	}

	/** Moves to the next track (with none playing, the row after the marker); false when there is none. */
	public boolean next() {
		StreamService s = StreamService.getInstance();
		// With a track loaded the service moves itself; otherwise step starts from the playlist
		// marker.
		if (s != null && StreamService.getPlaying() != null) return s.skip(1);
		VerseRef next = StreamService.step(null, 1);
		if (next != null) StreamService.play(activity, next);
		return next != null;
	}

	/** Moves to the previous track; false (and onPrevUnavailable) when there is none. */
	public boolean previous() {
		StreamService s = StreamService.getInstance();
		boolean moved = s != null && s.skip(-1);
		if (!moved) for (Listener l : listeners) l.onPrevUnavailable();
		return moved;
	}

	/** Clears the progress shown before another playlist is taken up. */
	public void reset() {
		handler.reset();
		for (Listener l : listeners) l.onReset();
	}

	public int getState() {
		return StreamService.getState();
	}

	/** The id ({@code hashCode}) of the playing reference, 0 when none plays. */
	public int getCurrentId() {
		VerseRef ref = StreamService.getPlaying();
		// A real reference never has id 0, since its book is at least 1.
		return ref == null ? 0 : ref.hashCode();
	}

	private void tick() {
		int state = StreamService.getState();
		VerseRef ref = StreamService.getPlaying();
		// Nothing is sent while paused or stopped.
		if (state == StreamService.PLAYING && ref != null) {
			int pos = StreamService.getPosition(), dur = StreamService.getDuration();
			for (Listener l : listeners) {
				l.onProgress(pos, dur, ref.getBook());
				l.onStateChanged(pos, dur, state);
				// Percent of the duration: 30000 of 120000 ms gives 25; before preparation the
				// duration is 0 and so is the percent.
				l.onProgress(dur > 0 ? pos * 100 / dur : 0, pos, dur, state);
			}
		}
	}
}
