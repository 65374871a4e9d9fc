package uikit;

import android.view.View;
import android.widget.AdapterView;

import app.core.BaseActivity;

import com.obvelia.ui.MainActivity;

/**
 * The toolbar playlist spinner's listener: a pick switches the current playlist (after the stream
 * is released).
 */
public class PlaylistSpinnerListener implements BaseActivity.ItemSelectedListener {
  private final MainActivity activity;

  public PlaylistSpinnerListener(MainActivity activity) { this.activity = activity; }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // All the handling, including releasing the stream, is in MainActivity.forwardSpinnerItem.
    MainActivity.forwardSpinnerItem(activity, parent, view, position, id);
  }
}
