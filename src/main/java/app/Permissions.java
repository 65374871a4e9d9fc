package app;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import app.core.AppGlobals;
import app.util.FileUtils;

/**
 * The permissions the main screen needs: storage, where the system still asks for it.
 */
public final class Permissions {
  private Permissions() { }

  /** True when the permissions are granted; otherwise asks for them and returns false. */
  public static boolean check(Activity activity) {
    if (FileUtils.hasStoragePermission(activity)) return true;
    // Request code 0; the answer comes back to the activity's onRequestPermissionsResult, and this
    // call returns before the user has answered.
    ActivityCompat.requestPermissions(activity, new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
    return false;
  }

  /** The grant state at one moment. */
  public static final class Snapshot {
    public final boolean storage;

    private Snapshot(boolean storage) { this.storage = storage; }

    /**
     * Reads AppGlobals.appContext, so AppGlobals.init must have run first.
     */
    public static Snapshot take() { return new Snapshot(FileUtils.hasStoragePermission(AppGlobals.appContext)); }
  }
}
