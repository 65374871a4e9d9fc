package com.obvelia.ui;

import java.util.List;

import app.R;
import app.Translations;

import data.PlaylistDb;

import util.Logger;

public class PlaylistsObserver implements PlaylistDb.Observer {
  final MainActivity activity;

  PlaylistsObserver(MainActivity activity) { this.activity = activity; }

  /**
   * Playlist 1's row is rebuilt to change its icon, placed by id as its index.
   */
  @Override
  public void onPlayableChanged(int id, boolean playable) {
    Logger.info("pDB playable changed callback newId = %d", id);

    if (id != 1) {
      for (PlaylistDb.Item item : MainActivity.playlistItemsOf(activity))
        if (item.id == id) {
          item.setEnabled(playable); break;
        }
    }
    else MainActivity.playlistItemsOf(activity).set(id,
        MainActivity.buildEntryFor(activity, MainActivity.playlistRepoOf(activity).getEntry(id))
    );
  }

  @Override
  public void onEntriesChanged(final List<PlaylistDb.Entry> playlistEntries) {
    activity.runOnUiThread(() -> rebuildPlaylistAdapter(playlistEntries));
  }

  private void rebuildPlaylistAdapter(List<PlaylistDb.Entry> playlistEntries) {
    if (MainActivity.playlistSpinnerOf(activity) == null) return;
    MainActivity.playlistItemsOf(activity).clear();

    for (PlaylistDb.Entry entry : playlistEntries) {
      // Entries with flag 0x80 never appear in the spinner, and id 3 is hidden for text-only
      // translations.
      if ((entry.flags & 0x80) != 0) continue;

      PlaylistDb.Item item = MainActivity.buildEntryFor(activity, entry);
      if (!(item.id == 3 && Translations.isTextOnly())) MainActivity.playlistItemsOf(activity).add(item);
    }
    MainActivity.setPlaylistAdapter(activity,
        new PlaylistSpinnerAdapter(this, activity, R.layout.toolbar_spinner_item, MainActivity.playlistItemsOf(activity))
    );
    MainActivity.playlistAdapterOf(activity).setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

    // The position is kept across the adapter swap when it still fits.
    int selectedIndex = MainActivity.playlistSpinnerOf(activity).getSelectedItemPosition();
    MainActivity.playlistSpinnerOf(activity).setAdapter(MainActivity.playlistAdapterOf(activity));
    if (selectedIndex >= 0 && selectedIndex < MainActivity.playlistItemsOf(activity).size())
      MainActivity.playlistSpinnerOf(activity).setSelection(selectedIndex);
  }

}
