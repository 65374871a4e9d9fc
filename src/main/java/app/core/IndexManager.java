package app.core;

import app.util.DataStore;
import app.util.FileUtils;
import app.util.Logger;
import app.util.UiUtils;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.core.data.IndexDatabase;

import com.obvelia.ui.DialogHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Manages the TRS index database.
 */
public class IndexManager {

  /** The version of the currently installed index. */
  private static int installedVersion;

  /** Reads the version of the given index file.
   * @param filePath Index file path
   * @return Version of the index or 0 on failure
   */
  private static int readVersion( String filePath )
  {
    // Any JSONException, including a missing "version" key, falls through to 0, so an unreadable
    // file ranks as older than any installed index.
    try {
      JSONObject json = FileUtils.readJson( filePath );
      if( json != null )
        return json.getInt( "version" );
    }
    catch( JSONException e ) {}
    return 0;
  }

  /** Loads the given index file.
   * @param filePath         Index file path
   * @param restoreIfInvalid If true, restores the internal embedded index if the given file is missing, invalid or too old
   * @return True if the index was loaded successfully
   */
  private static boolean loadIndex( String filePath, boolean restoreIfInvalid )
  {
    // A missing file is reported even when nothing is restored, so the caller can tell absence
    // from corruption only by the log.
    if( !FileUtils.exists( filePath ) ) {
      Logger.warnStack( "%s does not exist.", filePath );
      if( !restoreIfInvalid )
        return false;
      Logger.warn( "Installing the embedded version" );
      // The embedded index and its modification-time list are copied together so the time stamp
      // recorded below belongs to the copied file.
      FileUtils.copyAsset( AppGlobals.indexFileName, filePath, false, true );
      FileUtils.copyAsset( "assetModTimes.txt", "assetModTimes.txt", false, true );
      // Extract the index time stamp from the asset file and persist it
      for( String s : FileUtils.readLines( "assetModTimes.txt", true ) ) {
        if( s.contains( AppGlobals.indexFileName ) ) {
          // Each line is expected to start with a millisecond time followed by a space; a line
          // without a space or with a non-numeric prefix throws here, outside any catch.
          IndexDatabase.instance().setTime( filePath, Long.parseLong( s.substring( 0, s.indexOf( ' ' ) ) ) );
          // Only the first line naming the index file is used; later matches are ignored.
          break;
        }
      }
    }
    JSONObject json = FileUtils.readJson( filePath );
    if( json != null ) {
      try {
        int indexVersion = json.getInt( "version" );
        // Versions below 7 are routed to the "old" branch through IllegalStateException, so old
        // files are restored just like corrupted ones.
        if( indexVersion < 7 )
          throw new IllegalStateException(); // index is old
        DataStore.getInstance().setHosts( json.getJSONArray( "hosts" ) );
        LibraryUtils.getInstance().loadFromJson( json.getJSONObject( "trs" ) );
        // installedVersion changes only after hosts and TRS data both loaded, but a failure inside
        // loadFromJson can leave hosts already replaced.
        installedVersion = indexVersion;
        return true;
      }
      catch( IllegalStateException e ) {
        Logger.error( "%s is old.", filePath );
      }
      catch( Exception e ) {
        Logger.error( "%s is corrupted. %s", filePath, e );
      }
    }
    // With restore off, a bad file returns false without touching it, which lets downloadIndex
    // reject a download by validating it under its temporary name.
    if( restoreIfInvalid ) {
      Logger.error( "Overwriting with the embedded version" );
      FileUtils.copyAsset( AppGlobals.indexFileName, filePath, false, true );
      json = FileUtils.readJson( filePath );
      if( json != null ) {
        // The restored embedded copy skips the version check, so an embedded index is accepted
        // whatever its version.
        try {
          DataStore.getInstance().setHosts( json.getJSONArray( "hosts" ) );
          LibraryUtils.getInstance().loadFromJson( json.getJSONObject( "trs" ) );
          installedVersion = json.getInt( "version" );
          return true;
        } catch( Exception e ) {
          Logger.errorStack( e );
        }
      }
    }
    return false;
  }

  /** Performs the initial load of the index or downloads a new version at app start.
   * Must be called from a thread other than the UI thread.
   * @param forcedWebTimeStamp If true, an expired index is not downloaded; only a first run triggers a download
   * @param runAfterward       An optional action run after the first-run download
   * @return True if the saved TRS selection was found in the index
   */
  public static boolean refreshIndex( boolean forcedWebTimeStamp, @Nullable Runnable runAfterward )
  {
    long timeKey;
    AppGlobals.curTrs = AppGlobals.prefs.getString( "curTRS", null );
    AppGlobals.selectedTrs = -1;
    // A saved selection from a different TRS version is treated as a first run, and webIndexTime
    // is reset to 0 so the download check sees it as expired.
    if( (AppGlobals.curTrs != null) && !AppGlobals.trsVersion.equals( AppGlobals.prefs.getString( "trsVersion", null ) ) ) {
      Logger.error( "App was updated. Setting the firstRun flag." );
      AppGlobals.curTrs = null;
      AppGlobals.firstRun = true;
      timeKey = 0;
      AppGlobals.prefs.edit().putLong( "webIndexTime", timeKey ).apply();
    }
    else {
      timeKey = AppGlobals.prefs.getLong( "webIndexTime", 0 );
      // Without an existing index file, this is a first run even when a time key was saved.
      AppGlobals.firstRun = !FileUtils.exists( AppGlobals.indexFileName );
    }
    Logger.verbose( "timeKey = %s", UiUtils.formatTimestamp( timeKey ) );

    // Attempt to load the index (or install out-of-the-box if needed)
    if( !loadIndex( AppGlobals.indexFileName, true ) ) {
      // A failed load continues to the download step unless reportFailure returns true, in which
      // case the selection is cleared and the download is skipped.
      if( DialogHelper.reportFailure( 4, AppStrings.indexErrorTitle ) ) { // report the error; give up on the index if requested
        AppGlobals.prefs.edit().putString( "curTRS", (AppGlobals.curTrs = null) ).apply();
        return false;
      }
    }

    // If first run or too old, attempt to download the latest web index
    if( AppGlobals.firstRun || (!forcedWebTimeStamp && (timeKey < (System.currentTimeMillis() - 77777777L))) ) {
      if( AppGlobals.firstRun ) {
        // UI toast
        AppGlobals.handler.post( () -> Toast.makeText( AppGlobals.appContext, AppStrings.indexUpdatedToast, Toast.LENGTH_LONG ).show() );
        // The first-run download runs on this thread and loads the new index, so the selection
        // lookup below sees it; later runs download in the background and keep the current index.
        downloadIndex( true );
        if( runAfterward != null )
          runAfterward.run();
      }
      else {
        // download in a background thread
        new Thread( () -> downloadIndex( false ) ).start();
      }
    }

    // selectedTrs stays -1 when there is no saved selection, so the method then returns false and
    // stores null again.
    if( AppGlobals.curTrs != null )
      AppGlobals.selectedTrs = LibraryUtils.findIndex( AppGlobals.curTrs );
    AppGlobals.trsLoader.load();
    if( AppGlobals.selectedTrs >= 0 )
      return true;
    else {
      // the user's saved selection has become invalid
      AppGlobals.prefs.edit().putString( "curTRS", (AppGlobals.curTrs = null) ).apply();
      return false;
    }
  }

  /** Resets the index to the embedded version deleting the downloaded index and clearing the TRS selection
   */
  public static void reset()
  {
    // delete the downloaded index to cause the use of the embedded version
    FileUtils.delete( AppGlobals.indexFileName );
    // Clearing the stored time makes the next download compare against an absent time stamp rather
    // than the deleted file's.
    IndexDatabase.instance().clear( AppGlobals.indexFileName );
    // Setting the version to 0 lets any downloaded index pass the version comparison.
    installedVersion = 0;
    AppGlobals.prefs.edit().putString( "curTRS", (AppGlobals.curTrs = null) ).apply();
    AppGlobals.selectedTrs = -1;
  }

  /** Downloads the latest index from the web server. Must be called from a thread other than the UI thread.
   * @param loadToo If true, the index will be attempted to load after the download (the call can thus be slow)
   */
  private static void downloadIndex( boolean loadToo )
  {
    Logger.debugStack( "loadToo=%b", loadToo );
    try {
      DataStore dataStore = DataStore.getInstance();
      // Get the time stamp of the currently installed index
      long installedIndexTime = IndexDatabase.instance().getTime( AppGlobals.indexFileName );
      // Get the time stamp of the latest index available on the web server
      long webIndexTime = dataStore.fetchTimestamp( null, null );
      Logger.verbose( "Installed index time stamp: %s", UiUtils.formatTimestamp( installedIndexTime ) );
      Logger.verbose( "Web index time stamp: %s", UiUtils.formatTimestamp( webIndexTime ) );
      // Equal time stamps count as up to date, so a server returning the same time never triggers
      // a download.
      if( installedIndexTime >= webIndexTime )
        return; // the latest index is already installed
      Logger.error( "Downloading new web index..." );
      final String tempFilePath = "new_" + AppGlobals.indexFileName;
      // The download goes to a separate name so a failed or rejected download never overwrites the
      // working index.
      long newWebIndexTime = dataStore.fetchTimestamp( tempFilePath, null ); // download the index file under the temporary name
      // Compare versions
      int newIndexVersion = readVersion( tempFilePath );
      // An unreadable download reads as version 0, so it is rejected whenever any index is
      // installed.
      if( installedVersion > newIndexVersion ) {
        Logger.errorStack( "Installed version %d > remote version %d", installedVersion, newIndexVersion );
        return; // installed index is newer than the downloaded one
      }
      if( loadToo ) {
        // load the downloaded file to verify it
        if( !loadIndex( tempFilePath, false ) )
          return;
        Logger.warn( "Download and installation of the new web index was a success!" );
      }
      else
        Logger.warn( "Download of the new web index was a success!" );
      // replace the old index
      FileUtils.move( tempFilePath, AppGlobals.indexFileName, true );
      // record the download time for the expiration check
      AppGlobals.prefs.edit().putLong( "webIndexTime", System.currentTimeMillis() ).apply();
      // set the time stamp
      IndexDatabase.instance().setTime( AppGlobals.indexFileName, newWebIndexTime );
    }
    catch( SecurityException e ) {
      DialogHelper.showCriticalFailure( 2, AppStrings.indexErrorTitle, e );
    }
    catch( IllegalStateException e ) {
      // IllegalStateException is the only path that reports a load error here; ordinary network
      // failures are only logged.
      DialogHelper.showCriticalFailure( 3, AppStrings.indexLoadError, e );
    }
    catch( IOException e ) {
      Logger.error( "Download of web index failed %s", e );
    }
  }

}
