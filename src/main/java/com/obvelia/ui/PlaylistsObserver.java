package com.obvelia.ui;

import java.util.List;

import app.R;
import app.core.LibraryManager;
import app.core.books.BookDetail;
import app.core.books.BookRepository;
import app.core.data.Database;

import app.util.Logger;

public class PlaylistsObserver implements Database.PlaylistChangeListener {
  final MainActivity activity;

  PlaylistsObserver(MainActivity activity) { this.activity = activity; }

  /**
   * Playlist 1's row is rebuilt to change its icon, in the place of the row with its id.
   */
  @Override
  public void onPlayableChanged(int id, boolean playable) {
    Logger.info("pDB playable changed callback newId = %d", id);

    if (id != 1) {
      for (PlaylistSpinnerAdapter.Item item : MainActivity.playlistItemsOf(activity))
        if (item.id == id) {
          item.setEnabled(playable); break;
        }
    }
    else {
      List<PlaylistSpinnerAdapter.Item> items = MainActivity.playlistItemsOf(activity);
      for (int i = 0; i < items.size(); i++)
        if (items.get(i).id == id)
          items.set(i, MainActivity.buildEntryFor(activity,
              MainActivity.playlistRepoOf(activity).load(id)));
    }
    // The shown row is drawn again with its new icon.
    activity.runOnUiThread(MainActivity.playlistAdapterOf(activity)::notifyDataSetChanged);
  }

  @Override
  public void onPlaylistsChanged(final List<String> playlistEntries) {
    activity.runOnUiThread(() -> rebuildPlaylistAdapter(playlistEntries));
  }

  @Override
  public void onReset() {
    onPlaylistsChanged(MainActivity.playlistRepoOf(activity).getNames());
  }

  /** The translation has no audio: its first book's first chapter names none. */
  static boolean isTextOnly() {
    BookDetail book = BookRepository.findBook("B" + BookRepository.getFirstBookNumber());
    return book != null && (book.getChapterCount() == 0 || book.getChapters().get(0).getAudio() == null);
  }

  private void rebuildPlaylistAdapter(List<String> playlistEntries) {
    if (MainActivity.playlistSpinnerOf(activity) == null) return;
    MainActivity.playlistItemsOf(activity).clear();

    for (String name : playlistEntries) {
      LibraryManager entry = MainActivity.playlistRepoOf(activity).load(name);
      // Entries with flag 0x80 never appear in the spinner, and id 3 is hidden for text-only
      // translations.
      if (entry.hasFlag(0x80)) continue;

      PlaylistSpinnerAdapter.Item item = MainActivity.buildEntryFor(activity, entry);
      if (!(item.id == 3 && isTextOnly())) MainActivity.playlistItemsOf(activity).add(item);
    }
    MainActivity.setPlaylistAdapter(activity,
        new PlaylistSpinnerAdapter(this, activity, R.layout.toolbar_spinner_item, MainActivity.playlistItemsOf(activity))
    );
    MainActivity.playlistAdapterOf(activity).setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);

    // The spinner shows the active playlist across the adapter swap, not the position it had:
    // the list chosen elsewhere meanwhile stays chosen.
    MainActivity.playlistSpinnerOf(activity).setAdapter(MainActivity.playlistAdapterOf(activity));
    activity.syncPlaylistSpinner();
  }

}
