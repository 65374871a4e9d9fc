/*
 * Adapter for the toolbar playlist spinner. Each Item is a CharSequence that delegates to its
 * label, so ArrayAdapter shows it as text. Rows of unplayable playlists cannot be picked and are
 * dimmed.
 */
package com.obvelia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

class PlaylistSpinnerAdapter extends ArrayAdapter<PlaylistSpinnerAdapter.Item> {
  /** A row of the toolbar's playlist spinner: the playlist's id and its label with any icon. */
  static class Item implements CharSequence {
    final int id;
    private final CharSequence label;
    private boolean enabled = true;

    Item(int id, CharSequence label) { this.id = id; this.label = label; }

    Item setEnabled(boolean enabled) { this.enabled = enabled; return this; }

    boolean isEnabled() { return enabled; }

    @Override public int length() { return label.length(); }

    @Override public char charAt(int index) { return label.charAt(index); }

    @NonNull @Override public CharSequence subSequence(int start, int end) { return label.subSequence(start, end); }

    @NonNull @Override public String toString() { return label.toString(); }
  }

  private final PlaylistsObserver obs;

  public PlaylistSpinnerAdapter(PlaylistsObserver obs, Context context, int resource, List<Item> items) { super(context, resource, items); this.obs = obs; }

  @Override
  public boolean isEnabled(int position) {
    // Reads the activity's playlistItems by position, the list rebuildPlaylistAdapter passes to
    // this adapter.
    return MainActivity.playlistItemsOf(obs.activity).get(position).isEnabled();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
    // Enabled rows are drawn in the accent color and disabled rows in the dim color.
    view.setTextColor(MainActivity.playlistItemsOf(obs.activity).get(position).isEnabled() ?
        MainActivity.colorAccentOf(obs.activity) : MainActivity.colorDimOf(obs.activity));
    return view;
  }

}
