package com.obvelia.streamer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppGlobals;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.Logger;
import app.util.UiUtils;
import app.util.UrlBuilder;
import app.util.VerseRef;

/**
 * Downloads of chapters and books into the selected translation's data directory, one at a
 * time on a worker thread, with their progress reported to the listeners.
 */
public class StreamRegistry {

	/** Receives download progress, from any thread. */
	public interface PlaybackProgressListener {
		default void onProgress(PlaybackProgress progress) {}
		default void onPlaybackProgress(PlaybackProgress progress) {}
	}

	/**
	 * A snapshot of the downloads: the no-arg constructor takes the registry's current state.
	 * {@code total} 0 means nothing is queued; {@code stayOpen} (also {@code running}) is true
	 * while the worker still runs.
	 */
	public static class PlaybackProgress {
		public int total;
		public int done;
		public int count;
		public boolean stayOpen;
		public boolean running;
		public VerseRef current;

		public PlaybackProgress() {
			synchronized (lock) {
				// Read under the lock so the counts, worker and current agree. done and count
				// always hold the same value.
				total = queued;
				done = count = finished;
				stayOpen = running = worker != null;
				current = StreamRegistry.current;
			}
		}
	}

	private static final Object lock = new Object();
	private static final List<PlaybackProgressListener> listeners = new CopyOnWriteArrayList<>();
	private static final Deque<VerseRef> queue = new ArrayDeque<>();
	/**
	 * queued counts chapters added since the last reset, finished those ended, failed ones
	 * included. Both go back to 0 on cancelAll or when the worker ends with an empty queue.
	 */
	private static int queued, finished, fileCap;
	private static VerseRef current;
	private static Thread worker;
	private static boolean streaming = true;

	public static void addListener(PlaybackProgressListener listener) {
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public static void removeListener(PlaybackProgressListener listener) {
		listeners.remove(listener);
	}

	/** Pauses (false) the downloads until {@link #resume()}: the worker waits between files. */
	public static void setStreaming(boolean on) {
		synchronized (lock) {
			streaming = on;
			// Wakes the worker waiting for streaming to come back on.
			lock.notifyAll();
		}
	}

	public static void resume() {
		setStreaming(true);
	}

	/** Downloads can run: the content host is reachable under the Wi-Fi-only setting. */
	public static boolean isAvailable() {
		return DataStore.isOnline();
	}

	public static boolean isBusy() {
		synchronized (lock) {
			return worker != null;
		}
	}

	/** Keeps at most {@code cap} downloaded chapters (0: no cap), the oldest going first. */
	static void setFileCap(int cap) {
		fileCap = cap;
	}

	/** The file name of a chapter's audio (on the host and in the translation's directory), or null. */
	public static String audioOf(VerseRef ref) {
		BookDetail book = BookRepository.findBook(ref.getBookId());
		int c = ref.getChapter();
		// Chapters are 1-based; 0 or past the last chapter gives null.
		return book == null || c < 1 || c > book.getChapterCount() ? null : book.getChapters().get(c - 1).getAudio();
	}

	/** Where a chapter's audio is stored, in the selected translation's data directory. */
	public static File localFile(VerseRef ref) {
		return FileUtils.fileOf(LibraryUtils.dirFor(AppGlobals.selectedTrs) + audioOf(ref));
	}

	public static boolean isDownloaded(VerseRef ref) {
		return audioOf(ref) != null && localFile(ref).isFile();
	}

	/** The chapter's audio on the first content host. */
	public static String remoteUrl(VerseRef ref) {
		return UrlBuilder.urlFor(AppGlobals.selectedTrs).urlOf(DataStore.firstHost(), audioOf(ref));
	}

	static int chapterCount(VerseRef ref) {
		BookDetail book = BookRepository.findBook(ref.getBookId());
		return book == null ? 0 : book.getChapterCount();
	}

	/** Queues every chapter of the book not downloaded yet; {@code onQueued} runs on the main thread. */
	public static void downloadBook(String bookId, Runnable onQueued) {
		// bookId must parse as a reference, else IllegalArgumentException.
		VerseRef book = new VerseRef(bookId);
		int n = chapterCount(book);
		for (int c = 1; c <= n; c++) {
			VerseRef ref = book.withChapter(c);
			if (!isDownloaded(ref)) download(ref);
		}
		if (onQueued != null) UiUtils.runOnMainThread(onQueued);
	}

	/**
	 * Queues the chapters of the playlist's selected rows (a whole book gives all its chapters);
	 * {@code again} fetches the downloaded ones too.
	 */
	public static void sendPlaylist(boolean again, LibraryManager playlist) {
		for (LibraryManager.Row row : playlist) {
			VerseRef ref = row.getTrack();
			// Rows with flag 2 and rows without a track are skipped.
			if (row.hasFlag(2) || ref == null) continue;
			int first = ref.hasChapter() ? ref.getChapter() : 1;
			int last = ref.hasChapter() ? ref.getChapter() : chapterCount(ref);
			for (int c = first; c <= last; c++) {
				// Built with no translation, like the other queued chapters, so equals finds
				// duplicates.
				VerseRef chapter = new VerseRef(ref.getBook(), c, 0);
				if (again || !isDownloaded(chapter)) download(chapter);
			}
		}
	}

	/** Queues one chapter and starts the worker when it is not running. */
	public static void download(VerseRef chapter) {
		synchronized (lock) {
			// A chapter already fetched or queued is not added again, and queued is not counted
			// up.
			if (chapter.equals(current) || queue.contains(chapter)) return;
			queue.add(chapter);
			queued++;
			resumeQueue();
		}
		// Posted outside the lock so listeners never run while holding it.
		post();
	}

	/** Starts the worker when chapters are queued and none runs (also those kept while offline, once the connection is back). */
	public static void resumeQueue() {
		synchronized (lock) {
			if (worker != null || queue.isEmpty()) return;
			worker = new Thread(StreamRegistry::work, "downloads");
			worker.start();
		}
	}

	/** Drops the queue; the chapter being fetched is abandoned and its partial file removed. */
	public static void cancelAll() {
		Thread w;
		synchronized (lock) {
			queue.clear();
			queued = finished = 0;
			w = worker;
		}
		if (w != null) {
			// The interrupt ends the worker's wait or its fetch; the join waits up to 5 s on the
			// calling thread.
			w.interrupt();
			try {
				w.join(5000);
			} catch (InterruptedException e) {
				// Keeps the caller's interrupt status set.
				Thread.currentThread().interrupt();
			}
		}
		post();
	}

	private static void work() {
		try {
			// Going offline ends the worker but keeps the queue; resumeQueue starts a new worker
			// later.
			while (DataStore.isOnline()) {
				VerseRef ref;
				synchronized (lock) {
					while (!streaming) lock.wait();
					current = ref = queue.poll();
				}
				if (ref == null) break;
				post();
				try {
					fetch(ref);
				} catch (java.io.IOException e) {
					Logger.warn("download of %s failed: %s", ref, e);
				}
				synchronized (lock) {
					finished++;
				}
				post();
				for (StreamService.Listener l : StreamService.listeners())
					l.onItemChanged(ref.getBookId());
				// The cap is applied after each file, so the directory can exceed it only while
				// one file is fetched.
				trim(localFile(ref).getParentFile());
			}
		} catch (Exception e) {
			// interrupted: cancelled
		} finally {
			synchronized (lock) {
				worker = null;
				current = null;
				// Counts are kept while chapters remain, so a restarted worker continues the same
				// progress.
				if (queue.isEmpty()) queued = finished = 0;
			}
			post();
		}
	}

	private static void fetch(VerseRef ref) throws java.io.IOException {
		String audio = audioOf(ref);
		if (audio == null) throw new java.io.FileNotFoundException(ref.toString());
		DataStore.downloader().fetch(LibraryUtils.dirFor(AppGlobals.selectedTrs) + audio, audio,
				UrlBuilder.urlFor(AppGlobals.selectedTrs), 0);
	}

	/** Deletes the oldest chapters of the directory beyond the file cap. */
	private static void trim(File dir) {
		File[] files = dir.listFiles();
		if (fileCap <= 0 || files == null || files.length <= fileCap) return;
		// Oldest first: with 12 files and a cap of 10, the two oldest are deleted.
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (int i = 0; i < files.length - fileCap; i++) files[i].delete();
	}

	/**
	 * Runs on the caller's thread: the worker, or whoever queued or cancelled.
	 */
	static void post() {
		PlaybackProgress p = new PlaybackProgress();
		for (PlaybackProgressListener l : listeners) {
			l.onProgress(p);
			l.onPlaybackProgress(p);
		}
	}
}
