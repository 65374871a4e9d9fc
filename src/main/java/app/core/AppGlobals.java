package app.core;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.util.NetworkChangeReceiver;
import com.obvelia.streamer.ServiceHolder;
import com.obvelia.streamer.StreamService;

import java.io.File;
import java.util.Locale;

/**
 * The application's globals: context, preferences, the main-thread handler, directories, the
 * version, the theme and the flags the screens read. {@link #init(Application)} sets them up.
 */
public class AppGlobals {
	/**
	 * A fixed locale, so text formatted with it does not change with the device language.
	 */
	public static final Locale LOCALE = Locale.US;

	public static Context appContext;
	public static SharedPreferences prefs;
	public static Handler handler;
	public static String packageName;
	/**
	 * Kept when the package lookup fails or the version name is null.
	 */
	public static String appVersion = "1.0.0";
	public static int sdkInt = Build.VERSION.SDK_INT;
	public static boolean isLargeScreen;

	// set by App.onCreate
	public static String indexFileName = "index.json";
	public static String favoritesName = "Favorites";
	public static int themeRes;
	public static Class<?> titleActivityClass;
	public static Class<?> mainActivityClass;
	public static String appKey;
	public static boolean release;
	public static boolean debugMode;

	// directories, each with a trailing '/'
	public static String dataDir;
	public static String sharedDir;
	public static String baseDir;
	public static String recordingsDir;
	public static String musicDir;
	public static String storageRoot;
	public static String libraryRoot;
	/** The base the auxiliary index path is read against ("": the path as typed, relative paths in dataDir). */
	public static String auxIndexBase = "";
	public static boolean useMusic;

	// translation selection (index in the catalogue, -1 = none) and the saved key
	public static int selectedTrs = -1;
	public static String curTrs;
	public static String trsVersion = "1";
	public static boolean firstRun;
	public static int currentBook = -1;
	/** Loads the selected translation's books after the index is refreshed. */
	public static final app.core.books.BookRepository trsLoader = app.core.books.BookRepository.getInstance();

	// theme and display flags
	public static boolean darkTheme;
	public static boolean useAltTheme;
	public static boolean showRed = true;
	public static boolean needsRefresh;
	public static boolean needsRedraw;
	public static boolean developerMode;
	public static boolean numberedCaptions;
	public static boolean showDownloadButtons = true;
	/** The layout runs right to left; swipes and tab slots mirror. */
	public static boolean rtl;
	/** The menu shows its extra item (rate); no build of this app hides it. */
	public static boolean extraMenuVisible = true;
	/** References still to be captured while the main screen snaps them; null when not snapping. */
	public static java.util.List<app.util.VerseRef> snapQueue;
	public static boolean verbose;
	public static boolean reportFailures;

	// state
	public static boolean isBlocked;
	public static boolean criticalFailure;
	public static boolean notifiedOffline;
	public static boolean networkChecked;
	public static int networkType;
	public static boolean restricted;
	public static boolean unlocked;
	/** The settings offer an auxiliary index. */
	public static boolean hasAuxIndex = true;
	/** A trial build: the downloads screen stays closed. */
	public static boolean isTrial = true;
	/** A demo build. */
	public static boolean isDemo = true;
	/** The name-row id whose rows may be kept in the favourites; -1 none. */
	public static int favoriteTrackId = -1;

	/**
	 * Set on create and on resume. Cleared only when that same screen is destroyed, or by
	 * shutdown.
	 */
	private static BaseActivity currentActivity;

	/**
	 * Hands the player's stored settings to the streaming service, at start and again when the
	 * settings screen is left. A disabled file cap is sent as 0.
	 */
	public static void pushPlayerSettings() {
		StreamService.setSkipIntro(prefs.getBoolean("skipIntro", false));
		StreamService.setExceptFirst(prefs.getBoolean("exceptFirst", true));
		ServiceHolder.getInstance().setFileCap(prefs.getBoolean("useFileCap", false) ? prefs.getInt("fileCap", 100) : 0);
	}

	/**
	 * Must run before anything reads appContext, prefs or handler. Each call registers one more
	 * network receiver, so it runs once per process.
	 */
	public static void init(Application app) {
		appContext = app.getApplicationContext();
		packageName = app.getPackageName();
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		handler = new Handler(Looper.getMainLooper());
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(packageName, 0);
			if (info.versionName != null) appVersion = info.versionName;
		} catch (Exception e) {
			// keep the default version
		}
		// Size buckets grow with their value, so this is also true for extra large screens.
		isLargeScreen = (app.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		dataDir = app.getFilesDir().getAbsolutePath() + "/";
		libraryRoot = dataDir;
		sharedDir = dataDir + "shared/";
		File ext = app.getExternalFilesDir(null);
		// getExternalFilesDir returns null while shared storage is unavailable; the internal files
		// directory is used then.
		baseDir = (ext != null ? ext : app.getFilesDir()).getAbsolutePath() + "/";
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// The public music directory can be null; musicDir stays null and useMusic is then false.
		musicDir = music == null ? null : music.getAbsolutePath() + "/";
		useMusic = prefs.getBoolean("useMusic", false) && musicDir != null;
		// Without music this is baseDir + "Recordings/"; for a baseDir of "/x/files/" that gives
		// "/x/files/Recordings/".
		recordingsDir = useMusic ? musicDir : baseDir + "Recordings/";
		darkTheme = prefs.getBoolean("nightMode", false);
		rtl = app.getResources().getConfiguration().getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
		showRed = prefs.getBoolean("showRed", true);
		showDownloadButtons = prefs.getBoolean("showDownloadButtons", true);
		// Reads prefs, so it comes after prefs is set.
		pushPlayerSettings();
		// keeps networkType current as connections come and go
		IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Context.RECEIVER_EXPORTED exists only from API 33; older levels use the two-argument
		// form.
		if (Build.VERSION.SDK_INT >= 33)
			appContext.registerReceiver(new NetworkChangeReceiver(), connectivity, Context.RECEIVER_EXPORTED);
		else
			appContext.registerReceiver(new NetworkChangeReceiver(), connectivity);
	}

	public static void shutdown() {
		// A null token removes every pending callback and message of the main handler.
		handler.removeCallbacksAndMessages(null);
		currentActivity = null;
	}

	public static BaseActivity currentActivity() {
		return currentActivity;
	}

	/**
	 * Package-private: only BaseActivity changes the current screen.
	 */
	static void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
	}

	public static String getString(int resId) {
		return appContext.getString(resId);
	}

	public static CharSequence getText(int resId) {
		return appContext.getText(resId);
	}

	public static String formatString(int resId, Object... args) {
		return appContext.getString(resId, args);
	}

	public static int getColor(int colorRes) {
		// Resolves against the application's theme, not against the theme of the shown screen.
		return appContext.getResources().getColor(colorRes, appContext.getTheme());
	}
}
