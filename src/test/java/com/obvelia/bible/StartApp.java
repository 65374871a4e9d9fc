package com.obvelia.bible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import app.core.IndexManager;
import app.core.LibraryManager;
import app.core.LibraryUtils;
import app.core.data.Database;
import app.util.DataStore;
import app.util.FileUtils;
import app.util.UrlBuilder;

/**
 * The start command's runner (not a test; stubs/start.sh runs it): starts the app under Robolectric
 * the way a device does, with the launcher intent or the one given (-Dstart.share=TEXT, a shared
 * text; -Dstart.link=URI, a link), lets it run until it settles, follows the screens it opens,
 * prints each screen it reached with the texts it shows and saves a PNG of it under
 * target/screens/. It does the host's part only (the looper, the services the app starts, the
 * media info of the players' data sources) and clicks nothing. -Dstart.trs=KEY starts it as after
 * an earlier session in which the translation KEY was chosen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int screens;
	private android.widget.Toast toast;

	@Test
	public void start() throws Exception {
		// Players get the real length of their file, with a 50 ms prepare delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				lengthOf(ReflectionHelpers.getField(source, "dataSource")), 50));
		if (System.getProperty("start.trs") != null) chooseEarlier(System.getProperty("start.trs"));
		final String text = System.getProperty("start.share"), link = System.getProperty("start.link");
		Intent intent = text != null ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
				: link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
				: new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// the manifest's filters pick the activity; a link, which none takes, goes to the launcher's
		final ResolveInfo to = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
		intent.setClassName(app, to != null ? to.activityInfo.name : TitleActivity.class.getName());
		System.out.println("start: " + intent + (to != null ? "" : " (no filter takes it)"));
		final File dir = new File("target/screens");
		dir.mkdirs();
		// Old PNGs are removed so numbering starts at 01.
		for (File old : dir.listFiles()) old.delete();
		for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
			// shown is the new top's position plus one, or 0 when the activity finished in
			// onCreate.
			final int shown = open(intent) ? stack.size() : 0;
			settle();
			startServices();
			if (shown > 0) show(stack.get(shown - 1).get(), dir);
			// Finished activities are popped only while nothing new is queued, so a
			// finish-and-start hands over to the started screen.
			while (!stack.isEmpty() && top().get().isFinishing() && shadowOf(app).peekNextStartedActivity() == null) {
				back();
				if (!stack.isEmpty() && !top().get().isFinishing()) show(top().get(), dir);
			}
		}
		System.out.println("playlists: " + Database.getInstance().getNames());
		for (String name : Database.getInstance().getNames()) {
			final LibraryManager list = Database.getInstance().load(name);
			for (LibraryManager.Row row : list) System.out.println("  " + name + ": " + row.getTrack());
		}
	}

	/** What choosing the translation on the translations screen left behind: its menu and the selection. */
	private static void chooseEarlier(String key) throws Exception {
		// The index must be loaded before findIndex can find the key.
		IndexManager.refreshIndex(true, null);
		final int i = LibraryUtils.findIndex(key);
		final String zip = LibraryUtils.dirFor(i) + "menu.zip";
		DataStore.downloader().fetch(zip, "menu.zip", UrlBuilder.urlFor(i), 0);
		FileUtils.unzip(zip, null, true, true, null);
		FileUtils.writeText(LibraryUtils.dirFor(i) + "menuVrs", String.valueOf(LibraryUtils.getInstance().menuVersion(i)), 1);
		LibraryUtils.getInstance().selectTrs(i, null);
		settle();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Starts the activity as the system does (the one below pauses and stops, a cleared task ends);
	 * false when it finished in onCreate.
	 */
	private boolean open(Intent intent) throws Exception {
		// Only the top is running, so only it is paused and stopped. Lower ones are already
		// stopped and are just destroyed.
		if (!stack.isEmpty()) top().pause();
		for (int i = stack.size() - 1; i >= 0; i--) {
			final ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
				if (i == stack.size() - 1) c.stop();
				stack.remove(i).destroy();
			} else if (i == stack.size() - 1) c.stop();
		}
		final ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		// An activity that finished in onCreate is destroyed without being started or added to the
		// stack.
		if (c.get().isFinishing()) c.destroy();
		else stack.add(c.start().postCreate(null).resume().visible());
		return !c.get().isDestroyed();
	}

	/** The finished top activity ends and the one below it comes back. */
	private void back() throws Exception {
		stack.remove(stack.size() - 1).pause().stop().destroy();
		// The activity below was stopped, so it restarts before resuming.
		if (!stack.isEmpty()) top().restart().resume();
		settle();
	}

	private void startServices() throws Exception {
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
			// There is one controller per service class, and later starts reuse it as the system
			// does.
			ServiceController<? extends Service> c = services.get(s.getComponent().getClassName());
			if (c == null) services.put(s.getComponent().getClassName(), c = Robolectric.buildService(
					Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create());
			c.withIntent(s).startCommand(0, services.size());
			settle();
		}
	}

	/** Runs the main looper and its clock until the background work is done and a second passes quietly. */
	public static void settle() throws InterruptedException {
		final Set<Thread> joined = new HashSet<>();
		// quiet counts consecutive idle rounds. 20 rounds of 50 ms of looper time make the quiet
		// second.
		for (int quiet = 0; quiet < 20; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().startsWith("Thread-") && t.isAlive() && joined.add(t)) {
					t.join(30000);
					busy = true;
				}
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** Prints the screen and its texts (and those of a dialog or toast over it) and saves its PNG. */
	private void show(Activity activity, File dir) throws Exception {
		System.out.println("screen: " + activity.getClass().getName());
		final View root = activity.getWindow().getDecorView();
		printTexts(root);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		if (over != null) {
			System.out.println(" dialog:");
			printTexts(over);
		}
		// A toast is printed only if it is new since the last screen.
		if (ShadowToast.getLatestToast() != toast && (toast = ShadowToast.getLatestToast()) != null)
			System.out.println(" toast: " + ShadowToast.getTextOfLatestToast());
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (over != null) { // the dialog's window, centred over the dimmed screen
			// 0x99 alpha is about 60% black, dimming the screen under the dialog.
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - over.getWidth()) / 2f, (root.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		// The counter gives names such as "01-TitleActivity.png" in order of appearance.
		final File png = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(" png: " + png);
	}

	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			final TextView tv = (TextView) view;
			// An empty field prints its hint instead.
			final CharSequence text = tv.length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}

	/** The length of a sound file or URL in ms, as a device's player reads it (1 s when unreadable). */
	private static int lengthOf(String source) {
		try {
			final AudioFileFormat f = source.contains("://") ? AudioSystem.getAudioFileFormat(new URL(source))
					: AudioSystem.getAudioFileFormat(new File(source));
			// Frames × 1000 / frame rate gives ms, so 88200 frames at 44100 Hz is 2000 ms. The
			// long product keeps the multiplication from overflowing int.
			return (int) (f.getFrameLength() * 1000L / (long) f.getFormat().getFrameRate());
		} catch (Exception e) {
			return 1000;
		}
	}
}
