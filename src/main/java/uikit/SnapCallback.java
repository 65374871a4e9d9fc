package uikit;

import com.obvelia.ui.MainActivity;

import app.core.AppGlobals;
import app.util.VerseRef;

/**
 * Runs when a translation switched for a snapshot is loaded: the main screen snaps the reference.
 */
public class SnapCallback implements Runnable {
  private final MainActivity activity;
  private final VerseRef vrl;

  public SnapCallback(MainActivity activity, VerseRef vrl) {
    this.activity = activity;
    this.vrl = vrl;
  }

  @Override
  public void run() {
    // The flag is true only when the selected translation is now the reference's own.
    MainActivity.autoSnapFor(activity, vrl, AppGlobals.selectedTrs == vrl.getTranslation());
  }
}
