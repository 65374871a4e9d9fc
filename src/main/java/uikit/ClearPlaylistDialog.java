package uikit;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;
import com.obvelia.ui.ChooserDialog;

import app.core.AppStrings;

/**
 * Asks whether to clear the current playlist and runs the given action on yes.
 */
public class ClearPlaylistDialog extends ChooserDialog {
  private final Runnable onConfirm;

  public ClearPlaylistDialog(Context context, Runnable onConfirm, int x, int y) {
    super(context, x, y);
    this.onConfirm = onConfirm;
  }

  @Override
  protected void build(AlertDialog.Builder builder) {
    // Only yes runs the action. No has no listener, so it and any other dismissal just close the
    // dialog.
    builder.setMessage(R.string.clear_playlist_prompt)
        .setPositiveButton(AppStrings.YES, (d, which) -> onConfirm.run())
        .setNegativeButton(AppStrings.NO, null);
  }
}
