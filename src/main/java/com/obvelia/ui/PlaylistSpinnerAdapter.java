package com.obvelia.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import data.PlaylistDb;

class PlaylistSpinnerAdapter extends ArrayAdapter<PlaylistDb.Item> {
  private final PlaylistsObserver obs;

  public PlaylistSpinnerAdapter(PlaylistsObserver obs, Context context, int resource, List<PlaylistDb.Item> items) { super(context, resource, items); this.obs = obs; }

  @Override
  public boolean isEnabled(int position) {
    // Spinner rows follow the activity's item list, not the adapter's own copy.
    return MainActivity.playlistItemsOf(obs.activity).get(position).isEnabled();
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    TextView view = (TextView) super.getDropDownView(position, convertView, parent);
    view.setTextColor(MainActivity.playlistItemsOf(obs.activity).get(position).isEnabled() ?
        MainActivity.colorAccentOf(obs.activity) : MainActivity.colorDimOf(obs.activity));
    return view;
  }

}
