package com.obvelia.streamer;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.books.BookRepository;
import app.core.data.ProgressStore;
import app.util.Logger;
import app.util.VerseRef;

/**
 * Plays a chapter's audio with {@link MediaPlayer}: from the data directory when it is
 * downloaded, else streamed from the content host (and saved meanwhile). Next and previous move along the active
 * playlist. States: 0 idle (no service), 1 stopped, 2 paused, 3 playing.
 */
public class StreamService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Order matters: setPlaybackState keeps the notification for PAUSED and above.
	 */
	public static final int IDLE = 0, STOPPED = 1, PAUSED = 2, PLAYING = 3;
	public static final String ACTION_PLAY = "com.obvelia.streamer.PLAY";
	/** Length of a chapter's spoken intro, skipped when skip-intro is on. */
	static final int INTRO_MS = 3000;

	/**
	 * Receives the service's events; every method does nothing by default. {@link #hidden} is
	 * true while the owning screen is not shown.
	 */
	public static class Listener {
		/**
		 * Read in onCompletion: a hidden listener is not asked to start the next track.
		 */
		protected boolean hidden;

		public void onVerseChanged(VerseRef ref) {}
		public void onSourceChanged(boolean isLocal) {}
		public void onItemChanged(String bookId) {}
		public void onStopped() {}
		public void onFinished(VerseRef vrl) {}
		public boolean onStopped(VerseRef vrl, boolean hasNext) { return false; }
		public void onFailed(VerseRef vrl, StreamEvent event) {
			Logger.warn("playback of %s failed: %s", vrl, event);
		}
		public void onDownloadStarted(String audioFile, VerseRef vrl) {}
		public void onBuffered(VerseRef vrl, StreamInfo info) {}
		public void onNothingToPlay(VerseRef vrl) {}

		/** A play was requested: a request replaces the reference to play; null plays it as asked. */
		public PlaybackRequest onPlayRequested(VerseRef vrl) { return null; }
		/**
		 * The old and new names forward to each other; a subclass overrides either one.
		 */
		public PlaybackRequest createRequest(VerseRef vrl) { return onPlayRequested(vrl); }

		/**
		 * The playlist moved on to {@code vrl} after a track that does not continue by itself.
		 * Returns whether it can play; the screen then plays it.
		 */
		public boolean onQueueChanged(VerseRef vrl, boolean continuous) { return canPlay(vrl); }
		public boolean startPlayback(VerseRef vrl, boolean allowClicked) { return onQueueChanged(vrl, allowClicked); }

		/** The reference should be shown. */
		public void onTrackTapped(VerseRef vrl) {}
		public void showRef(VerseRef vrl) { onTrackTapped(vrl); }

		public Listener release() { hidden = true; return this; }
		public Listener reset() { return this; }
	}

	/** A listener's answer to a play request: the reference to play. */
	public static class PlaybackRequest {
		public final VerseRef ref;
		public final boolean announced;

		public PlaybackRequest(VerseRef ref, boolean announced) {
			this.ref = ref;
			this.announced = announced;
		}
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private static final List<Runnable> tickers = new CopyOnWriteArrayList<>();
	private static StreamService instance;
	/**
	 * Volatile because other threads read the state.
	 */
	private static volatile int state = IDLE;
	/**
	 * Static, so they outlive the service; lastPlayed is kept after a stop for autoResume.
	 */
	private static VerseRef playing, lastPlayed, pendingRef;
	private static boolean autoResume, skipIntro, exceptFirst = true, backgroundMode;

	MediaPlayer player;
	private MediaSessionCompat session;
	private AudioNotifier notifier;
	private boolean local, prepared;
	private String source;
	private final Runnable tick = this::tick;

	// ---- statics the screens call ----

	public static int getState() {
		return state;
	}

	public static boolean isPlaying() {
		return state == PLAYING;
	}

	public static boolean isRunning() {
		return instance != null;
	}

	static StreamService getInstance() {
		return instance;
	}

	static List<Listener> listeners() {
		return listeners;
	}

	static int getPosition() {
		StreamService s = instance;
		return s != null && s.player != null ? s.player.getCurrentPosition() : 0;
	}

	static int getDuration() {
		StreamService s = instance;
		// Asked only after preparation, since MediaPlayer gives no valid duration before that.
		return s != null && s.prepared ? s.player.getDuration() : 0;
	}

	public static VerseRef getPlaying() {
		return playing;
	}

	public static VerseRef getLastPlayed() {
		return lastPlayed;
	}

	/** The current translation has audio for the reference: downloaded, or reachable online. */
	public static boolean canPlay(VerseRef ref) {
		// A whole book is judged by its chapter 1.
		VerseRef chapter = ref == null || !ref.isWholeBook() ? ref : ref.withChapter(1);
		return chapter != null && StreamRegistry.audioOf(chapter) != null
				&& (StreamRegistry.isDownloaded(chapter) || StreamRegistry.isAvailable());
	}

	public static void setRecordingsDir(String dir) {
		AppGlobals.recordingsDir = dir;
	}

	public static void setAutoResume(boolean on) {
		autoResume = on;
	}

	public static void setSkipIntro(boolean on) {
		skipIntro = on;
	}

	public static void setExceptFirst(boolean on) {
		exceptFirst = on;
	}

	/** The app's screens are (false) or are not (true) in the foreground. */
	public static void setBackgroundMode(boolean on) {
		backgroundMode = on;
	}

	public static void addListener(Listener l) {
		if (l != null && !listeners.contains(l)) listeners.add(l);
	}

	public static void removeListener(Listener l) {
		listeners.remove(l);
	}

	/** Tickers run on the main thread once a second while the service runs. */
	public static void addTicker(Runnable ticker) {
		if (ticker != null && !tickers.contains(ticker)) tickers.add(ticker);
	}

	public static void removeTicker(Runnable ticker) {
		tickers.remove(ticker);
	}

	/** Plays {@code ref}, starting the service first when it is not running. */
	public static void play(Context context, VerseRef ref) {
		if (instance != null) instance.playRef(ref);
		else {
			// onStartCommand picks this up; a second play before the service starts replaces it.
			pendingRef = ref;
			context.startService(new Intent(context, StreamService.class).setAction(ACTION_PLAY));
		}
	}

	public static void pause() {
		if (instance != null) instance.pausePlayback();
	}

	public static void resume() {
		if (instance != null) instance.resumePlayback();
	}

	/** Stops all playback and the service. */
	public static void stopAll() {
		// Cleared so a service still starting plays nothing.
		pendingRef = null;
		if (instance != null) instance.stopPlayback(true);
	}

	/**
	 * Set by the notification: 2 (500 ms after a pause) leaves the foreground, keeping the
	 * notification; 1 (the notification was cleared) stops playback.
	 */
	public static void setState(int newState) {
		StreamService s = instance;
		if (s == null) return;
		// A pause notice while already paused leaves the foreground; a stop notice is ignored when
		// already stopped.
		if (newState == PAUSED && state == PAUSED) s.stopForeground(false);
		else if (newState == STOPPED && state != STOPPED) s.stopPlayback(false);
	}

	/** Shows the notification as the foreground service's (id 1). */
	public static void postNotification(Notification n) {
		if (instance != null) instance.startForeground(1, n);
	}

	/**
	 * The intent a screen starts instead of itself when the app's start did not run in this
	 * process (a screen restored after the process was killed): the title screen, which loads the
	 * library. The screen is finished; it starts the intent in onDestroy.
	 */
	public static Intent redirectIntent(Activity activity) {
		// Null when the start ran (a translation is selected) or no title screen is set; the
		// screen is finished before the intent is built.
		if (AppGlobals.selectedTrs >= 0 || AppGlobals.titleActivityClass == null) return null;
		activity.finish();
		return new Intent(activity, AppGlobals.titleActivityClass)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * The track after (dir 1) or before (dir -1) {@code cur} in the active playlist, whose marker
	 * moves to it; null at an end unless repeat is on. A whole-book row plays its chapters. With
	 * shuffle on, the rows go in the playlist's order (row indexes) when it has one for all rows.
	 */
	static VerseRef step(VerseRef cur, int dir) {
		LibraryManager list = LibraryManager.getActive();
		int[] order = list.getOrder();
		// Shuffle is used only when the order covers every row; otherwise the rows go in playlist
		// order.
		boolean shuffled = LibraryManager.isShuffle() && order != null && order.length == list.size();
		List<Integer> keys = new ArrayList<>();
		for (int p = 0; p < list.size(); p++) {
			int i = shuffled ? order[p] : p;
			int[] children = list.childKeys(i);
			// A row with children gives their keys in place of its own.
			if (children.length == 0) keys.add(list.keyAt(i, false));
			else for (int k : children) keys.add(k);
		}
		if (keys.isEmpty()) return null;
		// When cur is not in the list the marker is used; with neither, at is -1 and a forward
		// step gives the first key.
		int at = cur == null ? -1 : keys.indexOf(list.findKey(cur));
		if (at < 0) at = keys.indexOf(list.getMarker());
		if (at >= 0) {
			VerseRef track = list.getTrack(keys.get(at));
			// Inside a whole-book row the step moves by chapter; past its first or last chapter it
			// goes on to the neighbouring row.
			if (track != null && track.isWholeBook() && track.contains(cur)) {
				int c = cur.getChapter() + dir;
				if (c >= 1 && c <= StreamRegistry.chapterCount(track)) return track.withChapter(c);
			}
		}
		int j = at + dir;
		if (j < 0 || j >= keys.size()) {
			if (!LibraryManager.isRepeat()) return null;
			// Repeat wraps: one past the end gives 0, -1 gives the last key.
			j = (j + keys.size()) % keys.size();
		}
		list.setMarker(keys.get(j));
		// Cloned so changes to the result, such as setContinuous, leave the playlist's reference
		// as it is.
		VerseRef next = list.getTrack(keys.get(j)).clone();
		// Stepping back into a whole book starts at its last chapter.
		return next.isWholeBook() ? next.withChapter(dir > 0 ? 1 : StreamRegistry.chapterCount(next)) : next;
	}

	// ---- the service ----

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Once the service exists it is STOPPED rather than IDLE.
		state = STOPPED;
		session = new MediaSessionCompat(this, "StreamService");
		session.setCallback(new MediaSessionCompat.Callback() {
			@Override public void onPlay() { resumePlayback(); }
			@Override public void onPause() { pausePlayback(); }
			@Override public void onStop() { stopPlayback(true); }
			@Override public void onSkipToNext() { skip(1); }
			@Override public void onSkipToPrevious() { skip(-1); }
		});
		session.setActive(true);
		notifier = new AudioNotifier(this, session);
		// The once-a-second loop; onDestroy removes it.
		AppGlobals.handler.postDelayed(tick, 1000);
		// Called after instance is set, so listeners can already reach the service.
		ServiceHolder.getInstance().onServiceStarted();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			MediaButtonReceiver.handleIntent(session, intent);
		else if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			VerseRef ref = pendingRef;
			// Taken once, so a repeated start intent does not play it again.
			pendingRef = null;
			if (ref != null) playRef(ref);
		}
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		AppGlobals.handler.removeCallbacks(tick);
		releasePlayer();
		notifier.hideNotification();
		session.release();
		instance = null;
		state = IDLE;
		ServiceHolder.getInstance().onServiceStopped();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void tick() {
		if (state == PLAYING) saveProgress(player.getCurrentPosition());
		for (Runnable t : tickers) t.run();
		AppGlobals.handler.postDelayed(tick, 1000);
	}

	/** Starts {@code ref}: its file when downloaded, else its stream from the content host. */
	void playRef(VerseRef ref) {
		for (Listener l : listeners) {
			// Each listener sees the reference as changed by the ones before it; the last non-null
			// request wins.
			PlaybackRequest r = l.createRequest(ref);
			if (r != null && r.ref != null) ref = r.ref;
		}
		// Released first: prepared turns false, and the old player's events stop before playing
		// changes.
		releasePlayer();
		if (ref.isWholeBook()) ref = ref.withChapter(1);
		// lastPlayed is what resumePlayback replays after a stop when autoResume is on.
		playing = lastPlayed = ref;
		local = StreamRegistry.isDownloaded(ref);
		source = local ? StreamRegistry.localFile(ref).getPath() : StreamRegistry.remoteUrl(ref);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			player.setDataSource(source);
			for (Listener l : listeners) l.onSourceChanged(local);
			if (!local) {
				// the stream is also saved into the data directory; its progress is the download's
				for (Listener l : listeners) l.onDownloadStarted(StreamRegistry.audioOf(ref), ref);
				// The streamed chapter is also queued for download into the data directory.
				StreamRegistry.download(ref);
			}
			// Async: onPrepared or onError follows.
			player.prepareAsync();
		} catch (Exception e) {
			fail(ref, new StreamEvent(StreamEvent.SOURCE, source, e));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		VerseRef ref = playing;
		prepared = true;
		StreamInfo info = new StreamInfo(mp.getDuration(), local);
		for (Listener l : listeners) l.onBuffered(ref, info);
		// A saved start position wins over skip-intro. With exceptFirst, chapter 1 keeps its
		// intro, and tracks no longer than the intro are not skipped.
		if (ref.getStartPosition() > 0) mp.seekTo(ref.getStartPosition()); // resumes where it was left
		else if (skipIntro && !(exceptFirst && ref.getChapter() == 1) && mp.getDuration() > INTRO_MS)
			mp.seekTo(INTRO_MS);
		mp.start();
		setPlaybackState(PLAYING);
		LibraryManager.onTrackPlayed(ref);
		for (Listener l : listeners) l.onVerseChanged(ref);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		VerseRef done = playing;
		// Saved at the full duration, which marks the chapter done.
		saveProgress(mp.getDuration());
		for (Listener l : listeners) l.onFinished(done);
		VerseRef next = step(done, 1);
		if (next == null) {
			stopPlayback(false);
			for (Listener l : listeners) l.onNothingToPlay(done);
		} else if (done.isContinuous()) {
			// A continuous track chains on here without any screen.
			playRef(next.setContinuous(true));
		} else {
			stopPlayback(false);
			// the screens, when shown, decide whether the next track plays
			if (!backgroundMode) for (Listener l : listeners) if (!l.hidden) l.startPlayback(next, false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(playing, new StreamEvent(what, source, null));
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void fail(VerseRef ref, StreamEvent event) {
		Logger.warn("failed %s: %s", ref, event);
		releasePlayer();
		// Cleared before the state changes, so the notification and listeners see nothing playing.
		playing = null;
		setPlaybackState(STOPPED);
		for (Listener l : listeners) l.onFailed(ref, event);
	}

	void pausePlayback() {
		if (player != null && state == PLAYING) {
			player.pause();
			setPlaybackState(PAUSED);
			saveProgress(player.getCurrentPosition());
		}
	}

	void resumePlayback() {
		if (player != null && state == PAUSED) {
			player.start();
			setPlaybackState(PLAYING);
		} else if (state == STOPPED && autoResume && lastPlayed != null) playRef(lastPlayed);
	}

	/** Moves along the playlist; returns false when there is no track that way. */
	boolean skip(int dir) {
		VerseRef next = playing == null ? null : step(playing, dir);
		if (next == null) return false;
		// playing is non-null here, since step was given it; the continuous option carries over.
		playRef(next.setContinuous(playing.isContinuous()));
		return true;
	}

	/** Stops playback; {@code all} also ends the service. */
	void stopPlayback(boolean all) {
		VerseRef ref = playing;
		releasePlayer();
		playing = null;
		setPlaybackState(STOPPED);
		for (Listener l : listeners) {
			// Both stop callbacks are called, and the boolean answer is not used.
			l.onStopped(ref, false);
			l.onStopped();
		}
		// stopSelf leads to onDestroy, which sets the state to IDLE.
		if (all) stopSelf();
	}

	/** Records how far the playing reference got (at its duration it is done), where it resumes. */
	private void saveProgress(int positionMs) {
		// Only after preparation, since the duration is read from the player.
		if (playing != null && prepared) ProgressStore.getInstance().setProgress(playing, positionMs, player.getDuration());
	}

	private void releasePlayer() {
		// Cleared before release so getDuration and saveProgress do not read the released player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlaybackState(int newState) {
		state = newState;
		int sessionState = newState == PLAYING ? PlaybackStateCompat.STATE_PLAYING
				: newState == PAUSED ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
		session.setPlaybackState(new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
						| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_STOP)
				.setState(sessionState, player != null ? player.getCurrentPosition() : 0, 1f).build());
		// PAUSED and PLAYING keep the notification; STOPPED leaves the foreground and removes it.
		if (newState >= PAUSED) notifier.updateNotification(playing, false);
		else if (AudioNotifier.isShowing) {
			stopForeground(true);
			notifier.hideNotification();
		}
	}

	/** The notification's title (the chapter) and subtitle (the translation). */
	MediaMetadataCompat buildMetadata(VerseRef ref, boolean requested) {
		if (ref == null) return null;
		MediaMetadataCompat m = new MediaMetadataCompat.Builder()
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, BookRepository.getTitle(ref, true))
				.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, AppGlobals.curTrs)
				.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player != null ? player.getDuration() : 0)
				.build();
		session.setMetadata(m);
		return m;
	}
}
