package app.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.AppGlobals;

/**
 * File helpers. A path that does not start with '/' is relative to {@link AppGlobals#dataDir}.
 */
public class FileUtils {

	/** The file of a path, relative paths resolved in the data directory. */
	public static File fileOf(String path) {
		// Only a leading '/' makes a path absolute.
		return path.startsWith("/") ? new File(path) : new File(AppGlobals.dataDir, path);
	}

	public static boolean exists(String path) {
		return fileOf(path).exists();
	}

	public static void ensureDir(String dir) {
		fileOf(dir).mkdirs();
	}

	/** The text of a file, or null when it is missing or unreadable. */
	public static String readText(String path) {
		// Any IOException, a missing file included, gives null.
		try (InputStream in = new FileInputStream(fileOf(path))) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** The lines of a text file; with {@code trim} each is trimmed and blank ones are left out. */
	public static List<String> readLines(String path, boolean trim) {
		final List<String> lines = new ArrayList<>();
		final String text = readText(path);
		if (text != null)
			for (String line : text.split("\r?\n")) {
				if (trim)
					line = line.trim();
				if (!trim || !line.isEmpty())
					lines.add(line);
			}
		return lines;
	}

	/** The JSON object of a file, or null on any failure. */
	public static JSONObject readJson(String path) {
		try {
			final String text = readText(path);
			return text == null ? null : new JSONObject(text);
		} catch (Exception e) {
			Logger.error("Bad JSON in %s: %s", path, e);
			return null;
		}
	}

	/** A JSON array from the assets, empty on any failure. */
	public static JSONArray readJsonArray(String name) {
		try (InputStream in = AppGlobals.appContext.getAssets().open(name)) {
			return new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (Exception e) {
			Logger.error("Cannot read %s: %s", name, e);
			return new JSONArray();
		}
	}

	/**
	 * Writes a text file, making its directory.
	 * @param mode 1 = create or overwrite, 2 = append
	 */
	public static void writeText(String path, String text, int mode) {
		final File file = fileOf(path);
		file.getParentFile().mkdirs();
		// Any mode other than 2 overwrites the file.
		try (OutputStream out = new FileOutputStream(file, mode == 2)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// The error is logged, not thrown, so the caller cannot tell that the write failed.
			Logger.error("Cannot write %s: %s", path, e);
		}
	}

	/**
	 * Copies an asset into the data directory.
	 * @param dest      a file path, or a directory ending in '/' that keeps the asset's name
	 * @param overwrite replace an existing file
	 */
	public static void copyAsset(String asset, String dest, boolean quiet, boolean overwrite) {
		// With a dest ending in '/', the asset keeps its file name: asset "a/b.json" and dest "x/"
		// give "x/b.json".
		final File to = fileOf(dest.endsWith("/") ? dest + new File(asset).getName() : dest);
		if (to.exists() && !overwrite)
			return;
		try (InputStream in = AppGlobals.appContext.getAssets().open(asset)) {
			write(in, to);
		} catch (IOException e) {
			// quiet only silences the log; either way the caller sees no failure.
			if (!quiet)
				Logger.error("Cannot copy asset %s: %s", asset, e);
		}
	}

	/** Copies a file; a missing source is taken from the assets. */
	public static void copyFile(String from, String to, boolean quiet, boolean overwrite) {
		final File src = fileOf(from);
		if (!src.exists()) {
			// The same path string is looked up in the assets, with quiet and overwrite passed on.
			copyAsset(from, to, quiet, overwrite);
			return;
		}
		final File dest = fileOf(to);
		if (dest.exists() && !overwrite)
			return;
		try (InputStream in = new FileInputStream(src)) {
			write(in, dest);
		} catch (IOException e) {
			if (!quiet)
				Logger.error("Cannot copy %s: %s", from, e);
		}
	}

	/** Moves a file (copying across file systems); false on failure. */
	public static boolean move(String from, String to, boolean replace) {
		final File src = fileOf(from), dest = fileOf(to);
		if (!src.exists() || (dest.exists() && !replace))
			return false;
		dest.getParentFile().mkdirs();
		// Renaming is tried first. Copying and then deleting covers the cases where renaming
		// fails.
		if (src.renameTo(dest))
			return true;
		try (InputStream in = new FileInputStream(src)) {
			write(in, dest);
		} catch (IOException e) {
			Logger.error("Cannot move %s: %s", from, e);
			return false;
		}
		// Here false means dest has been written but the source is still there.
		return src.delete();
	}

	public static void delete(String path) {
		fileOf(path).delete();
	}

	/**
	 * Removes the contents of a directory.
	 * @param recursive also sub-directories
	 * @param keepDir   keep the directory itself
	 * @param filter    remove only names containing a match of this pattern (null = all)
	 */
	public static void clear(String dir, boolean recursive, boolean keepDir, String filter) {
		// The filter is matched with find, so a match anywhere in the name counts; "\\.mp3$"
		// selects by suffix.
		clear(fileOf(dir), recursive, keepDir, filter == null ? null : Pattern.compile(filter));
	}

	private static void clear(File dir, boolean recursive, boolean keepDir, Pattern filter) {
		final File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory()) {
					if (recursive)
						clear(f, true, false, filter);
				} else if (filter == null || filter.matcher(f.getName()).find())
					f.delete();
			}
		// File.delete removes only an empty directory, so the directory stays while anything
		// remains in it: a kept sub-directory or a filtered-out file.
		if (!keepDir)
			dir.delete();
	}

	/** Total bytes of a directory, recursive, or of its files whose names contain {@code name}. */
	public static long sizeOf(String path, String name) {
		final File f = fileOf(path);
		if (f.isFile())
			return name == null || f.getName().contains(name) ? f.length() : 0;
		long size = 0;
		final File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				size += sizeOf(c.getAbsolutePath(), name);
		return size;
	}

	/** The names of the files in {@code dir} that contain a match of {@code regex}. */
	public static List<String> listMatching(String dir, String regex) {
		final List<String> names = new ArrayList<>();
		// A null, missing or unreadable directory gives an empty list.
		final String[] all = dir == null ? null : fileOf(dir).list();
		if (all != null) {
			final Pattern p = Pattern.compile(regex);
			for (String n : all)
				if (p.matcher(n).find())
					names.add(n);
			// Sorted so callers get the names in a stable order.
			java.util.Collections.sort(names);
		}
		return names;
	}

	public static boolean containsMatching(String dir, String regex) {
		return !listMatching(dir, regex).isEmpty();
	}

	/**
	 * Unzips a zip file.
	 * @param destDir   the directory to unzip into (null = the zip's own directory)
	 * @param deleteZip delete the zip afterwards
	 * @param overwrite replace existing files
	 */
	public static void unzip(String zip, String destDir, boolean deleteZip, boolean overwrite, String filter)
			throws IOException {
		final File zipFile = fileOf(zip);
		final File dir = destDir == null ? zipFile.getParentFile() : fileOf(destDir);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				final File out = new File(dir, e.getName());
				// An entry whose canonical path leaves dir (e.g. "../x") aborts the whole unzip.
				// Entries already written stay.
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
					throw new IOException("Bad zip entry " + e.getName());
				if (e.isDirectory())
					out.mkdirs();
				else if ((overwrite || !out.exists()) && (filter == null || e.getName().matches(filter)))
					write(in, out);
			}
		}
		if (deleteZip)
			zipFile.delete();
	}

	public static boolean hasStoragePermission(Context context) {
		// From Android Q (API 29), true is returned without checking the permission.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/** The public music directory, or null when there is none. */
	public static String findMusicPath() {
		return AppGlobals.musicDir;
	}

	/** Adds the files to the media store. */
	public static void registerMedia(List<String> paths) {
		for (String p : paths) {
			final ContentValues values = new ContentValues();
			// unregisterMedia matches rows on this same absolute path in DATA, so both must
			// resolve the path alike.
			values.put(MediaStore.Audio.Media.DATA, fileOf(p).getAbsolutePath());
			values.put(MediaStore.Audio.Media.DISPLAY_NAME, fileOf(p).getName());
			try {
				AppGlobals.appContext.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} catch (RuntimeException e) {
				// A failure is logged and the loop goes on with the next file.
				Logger.error("Cannot register %s: %s", p, e);
			}
		}
	}

	/** Removes the files from the media store. */
	public static void unregisterMedia(List<String> paths) {
		for (String p : paths)
			try {
				AppGlobals.appContext.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + "=?", new String[]{fileOf(p).getAbsolutePath()});
			} catch (RuntimeException e) {
				Logger.error("Cannot unregister %s: %s", p, e);
			}
	}

	/** Copies a stream into a file (through a temporary name), making its directory. */
	public static void write(InputStream in, File to) throws IOException {
		to.getParentFile().mkdirs();
		// The data is written to a ".part" file and renamed; when the rename fails, the part file
		// is removed.
		final File tmp = new File(to.getPath() + ".part");
		try (OutputStream out = new FileOutputStream(tmp)) {
			final byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
		}
		if (!tmp.renameTo(to)) {
			tmp.delete();
			throw new IOException("Cannot write " + to);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		// Reads up to the end of the stream; the whole content is held in memory.
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
