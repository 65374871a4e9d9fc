/*
 * Builds a single-choice list of the active playlist's tracks, titled by book where a title is
 * found, with the marker's row preselected. A tap records the choice, dismisses the dialog and
 * passes the row index on. The dismiss listener sends -1 only when no row was tapped, so the
 * callback gets one answer.
 */
package com.obvelia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;

import app.core.LibraryManager;
import app.core.books.BookRepository;
import app.util.VerseRef;

/**
 * Lists the current playlist's tracks; the pick's position goes to the callback, a negative one
 * when the dialog is dismissed.
 */
public class PositionDialog extends ChooserDialog {
  private final IntCallback callback;
  private boolean chosen;

  public PositionDialog(Context context, int x, int y, IntCallback callback) {
    super(context, x, y);
    this.callback = callback;
  }

  @Override
  protected void build(AlertDialog.Builder builder) {
    LibraryManager playlist = LibraryManager.getActive();
    CharSequence[] titles = new CharSequence[playlist.size()];
    for (int i = 0; i < titles.length; i++) {
      VerseRef track = playlist.rowAt(i).getTrack();
      String title = BookRepository.getTitle(track, true);
      titles[i] = title != null ? title : String.valueOf(track);
    }
    int current = LibraryManager.keyIndex(playlist.getMarker());
    builder.setTitle(R.string.choose_position)
        .setSingleChoiceItems(titles, current, (d, which) -> {
          // Set before dismiss() so the dismiss listener, which also runs after a tap, does not
          // send -1 as well.
          chosen = true;
          d.dismiss();
          callback.onChosen(which);
        })
        .setOnDismissListener(d -> {
          if (!chosen) callback.onChosen(-1);
        });
  }
}
