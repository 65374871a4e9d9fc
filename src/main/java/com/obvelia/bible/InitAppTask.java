package com.obvelia.bible;

import android.os.AsyncTask;

import app.core.AppGlobals;
import app.core.IndexManager;
import app.util.Logger;

/**
 * The title screen's start-up work: loads the index (and the selected translation's books) through
 * {@link IndexManager#refreshIndex} off the main thread, reports its progress on the main thread
 * and calls back once when done. A canceled task does not call back.
 */
public class InitAppTask extends AsyncTask<Void, Integer, Boolean> {
  public interface Callback {
    /** Progress between 0 and the task's maximum. */
    void onProgress(int progress);

    /** Called once when the start-up work is done; {@code error} when it failed. */
    void onFinished(boolean error);
  }

  private final Callback callback;
  private final int maxProgress;

  public InitAppTask(Callback callback, int maxProgress) {
    this.callback = callback;
    this.maxProgress = maxProgress;
  }

  /** Returns true on an error. */
  @Override
  protected Boolean doInBackground(Void... params) {
    // Progress shows a tenth at once, before the index is read.
    publishProgress(maxProgress / 10);
    try {
      // The callback runs on this worker thread; publishProgress hands the value to
      // onProgressUpdate on the main thread.
      IndexManager.refreshIndex(false, () -> publishProgress(maxProgress / 2));
    } catch (RuntimeException e) {
      Logger.errorStack(e);
      return true;
    }
    // an index that can't be read is reported (the alert) and refreshIndex returns false, as
    // without a saved translation: the reported failure is the task's error
    if (AppGlobals.criticalFailure) return true;
    publishProgress(maxProgress);
    return false;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {
    // Each publish carries a single value.
    callback.onProgress(values[0]);
  }

  @Override
  protected void onPostExecute(Boolean error) {
    callback.onFinished(error);
  }
}
