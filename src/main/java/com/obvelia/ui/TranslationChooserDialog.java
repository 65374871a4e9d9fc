/*
 * Shows the installed translations as a single-choice list with the selected one checked, and
 * passes the chosen translation's own index, not its row, to the callback.
 */
package com.obvelia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;

import java.util.ArrayList;
import java.util.List;

import app.core.AppGlobals;
import app.core.LibraryUtils;

/**
 * Lists the installed translations; the pick's index goes to the callback.
 */
public class TranslationChooserDialog extends ChooserDialog {
  private final IntCallback callback;
  /**
   * Row-to-translation map: with translations 0 to 3 and 1 not installed, it holds [0, 2, 3], so
   * row 1 gives translation 2.
   */
  private final List<Integer> indexes = new ArrayList<>();

  public TranslationChooserDialog(Context context, int x, int y, IntCallback callback) {
    super(context, x, y);
    this.callback = callback;
  }

  @Override
  protected void build(AlertDialog.Builder builder) {
    List<CharSequence> labels = new ArrayList<>();
    for (int i = 0; i < LibraryUtils.getTrsCount(); i++) {
      if (!LibraryUtils.isInstalled(i)) continue;
      indexes.add(i);
      labels.add(LibraryUtils.labelOf(i));
    }
    // indexOf gives -1 when the selected translation is not listed, and then no row starts
    // checked.
    builder.setTitle(R.string.choose_translation)
        .setSingleChoiceItems(labels.toArray(new CharSequence[0]), indexes.indexOf(AppGlobals.selectedTrs), (d, which) -> {
          d.dismiss();
          callback.onChosen(indexes.get(which));
        });
  }
}
