/*
 * Shows the database's playlist names as dialog items, keeping each shown name's id at the same
 * position in a second list so a tapped position leads back to its id.
 */
package com.obvelia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.obvelia.bible.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.Database;
import app.util.VerseRef;

/**
 * Lists the playlists a reference can be added to (favorites and the user's lists); the pick's
 * id goes to the callback with the reference.
 */
public class AddToPlaylistDialog extends ChooserDialog {
  public interface Callback {
    void onChosen(int playlistId, VerseRef vrl);
  }

  private final VerseRef vrl;
  private final Callback callback;
  private final List<Integer> ids = new ArrayList<>();

  public AddToPlaylistDialog(Context context, VerseRef vrl, int x, int y, Callback callback) {
    super(context, x, y);
    this.vrl = vrl;
    this.callback = callback;
  }

  @Override
  protected void build(AlertDialog.Builder builder) {
    Database db = Database.getInstance();
    List<CharSequence> names = new ArrayList<>();
    for (String name : db.getNames()) {
      Integer id = db.getId(name);
      // Names without an id, and the library and history entries, are left out of both lists.
      if (id == null || id == Database.LIBRARY_ID || id == Database.HISTORY_ID) continue;
      ids.add(id);
      names.add(name);
    }
    // which counts positions in names, so ids.get(which) is the id of the tapped name.
    builder.setTitle(R.string.add_to_playlist)
        .setItems(names.toArray(new CharSequence[0]), (d, which) -> callback.onChosen(ids.get(which), vrl));
  }
}
