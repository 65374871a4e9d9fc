package com.obvelia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlists of the toolbar spinner that can be played; the pick's playlist id goes to
 * the callback.
 */
public class PlaylistChooserDialog extends ChooserDialog {
  /**
   * Holds only the enabled items, so a tapped position maps straight to an item here.
   */
  private final List<PlaylistSpinnerAdapter.Item> items = new ArrayList<>();
  private final IntCallback callback;

  public PlaylistChooserDialog(Context context, List<PlaylistSpinnerAdapter.Item> items, int x, int y, IntCallback callback) {
    super(context, x, y);
    // Disabled spinner items are left out, so they cannot be chosen.
    for (PlaylistSpinnerAdapter.Item item : items) if (item.isEnabled()) this.items.add(item);
    this.callback = callback;
  }

  @Override
  protected void build(AlertDialog.Builder builder) {
    CharSequence[] labels = items.toArray(new CharSequence[0]);
    builder.setTitle(R.string.choose_playlist)
        .setItems(labels, (d, which) -> callback.onChosen(items.get(which).id));
  }
}
