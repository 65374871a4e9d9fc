/*
 * Start screen that runs InitAppTask while showing its progress, then hands off to MainActivity or
 * TrsActivity depending on whether a translation is selected. A text/plain ACTION_SEND is handled
 * separately: on a background thread, once the index refreshes, the shared lines are stored as a
 * named list in the database, and the screen closes at once without waiting. The task lives in a
 * static field, so onResume starts one only when none is pending, and onFinished and onDestroy
 * clear it. Title, narrator and credits text are loaded from preferences on each start.
 */
package com.obvelia.bible;

import app.core.AppGlobals;
import app.core.BaseActivity;
import app.core.IndexManager;
import app.core.LibraryManager;
import app.core.data.Database;
import app.core.registry.Registry;
import app.util.Logger;
import com.obvelia.ui.MainActivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class TitleActivity extends BaseActivity {
  /**
   * Null means no init run is pending; a non-null value stops onResume from starting another.
   */
  private static InitAppTask initTask;

  private ProgressBar progressBar;
  private Uri dataUri;

  private void launchNextScreen() {
    Intent intent;

    // A nonnegative translation index means a translation is already chosen; MainActivity then replaces this
    // whole task and this screen finishes. Otherwise TrsActivity is pushed on top and this screen
    // stays.
    if (AppGlobals.selectedTrs >= 0) {
      Logger.debugStack("launching MainActivity");
      intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      // Forwards the data URI this screen was opened with, saved in onCreate.
      intent.setData(dataUri);
      finish();
    } else {
      Logger.debugStack("launching TrsActivity");
      intent = new Intent(this, TrsActivity.class);
    }

    startActivity(intent);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    Logger.debugStack("Configuration=%s", newConfig);
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.debugStack("savedInstanceState=%s", savedInstanceState);
    // Set before super.onCreate so the theme is in place when the layout is inflated.
    setTheme(AppGlobals.darkTheme ? R.style.DarkAppTheme : R.style.AppTheme);

    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    Logger.info(intent);
    String action = intent.getAction();
    String type = intent.getType();

    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if ("text/plain".equals(type)) {
        String playlist = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (playlist != null) new Thread(() -> {
        if (IndexManager.refreshIndex(true, null)) {
          // Splits on runs of CR and LF, so blank lines are dropped, e.g. "a\r\n\r\nb" gives ["a",
          // "b"].
          String[] data = playlist.split("[\\r\\n]+");
          if (data.length == 0) return; // line breaks only: nothing to import
          String listName;

          // A first line found in the registry is treated as content rather than a title, so the
          // generic shared-list name is used; otherwise trailing non-word characters are stripped,
          // e.g. "My list:" becomes "My list".
          if (Registry.getInstance().find(data[0]) != null) {
            listName = AppGlobals.getString(R.string.sharedList);
          } else {
            listName = data[0].replaceFirst("[\\W]+$", "");
          }

          Database db = Database.getInstance();
          LibraryManager list = db.load(listName);
          // Every line is added, including the one used to derive the name.
          list.addLines(data);

          // A list that ends up empty is deleted rather than saved.
          if (list.size() > 0) {
            db.save(list, true);
          } else {
            db.delete(list);
          }
        }
        }).start();
      }
      // Finishes at once; the import thread keeps running on its own.
      finish();
    } else {
      setContentView(R.layout.title_activity);
      progressBar = findViewById(R.id.progress);
      dataUri = intent.getData();
    }
  }

  @Override
  protected void onDestroy() {
    Logger.debugStack();
    if (initTask != null) {
      // Cancels with interrupt and then clears the shared field, so the next instance starts a
      // fresh run.
      initTask.cancel(true);
    }

    initTask = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Logger.debugStack();
    super.onPause();
  }

  @Override
  protected void onRestart() {
    Logger.debugStack();
    super.onRestart();
  }

  @Override
  protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    Logger.debugStack("savedInstanceState=%s", savedInstanceState);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    Logger.debugStack();
    super.onResume();

    if (initTask == null) {
      progressBar.setProgress(0);
      initTask = new InitAppTask(new InitAppTask.Callback() {
        @Override
        public void onProgress(int progress) {
          // Drops updates that arrive once this screen is no longer active.
          if (!isActive()) {
            return;
          }

          progressBar.setProgress(progress);
        }

        @Override
        public void onFinished(boolean error) {
          // Cleared first so that a later onResume can start a new run.
          initTask = null;
          if (error) {
            Logger.error("InitAppTask FAILED");
            // a failure already reported stays under its alert, whose OK or dismissal ends the app
            if (!AppGlobals.criticalFailure) finish();
          } else {
            launchNextScreen();
          }
        }
      }, progressBar.getMax());
      initTask.execute();
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    Logger.debugStack("outState=%s", outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    Logger.debugStack();
    super.onStart();
    ((AppCompatTextView) findViewById(R.id.title))
        .setText(AppGlobals.prefs.getString("title", ""));
    ((AppCompatTextView) findViewById(R.id.narrator))
        .setText(AppGlobals.prefs.getString("narrator", ""));
    ((AppCompatTextView) findViewById(R.id.credits))
        .setText(AppGlobals.prefs.getString("credits", ""));
  }

  @Override
  protected void onStop() {
    Logger.debugStack();
    super.onStop();
  }
}
