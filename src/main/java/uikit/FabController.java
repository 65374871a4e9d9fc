package uikit;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvelia.bible.R;
import com.obvelia.streamer.StreamService;

import app.core.BaseActivity;

/**
 * The main screen's playback button bar: previous, play/pause, next, jump and index (indexes 0 to
 * 4), with a progress line that counts seconds while the text follows the audio.
 */
public class FabController {
  /**
   * This order sets the indexes that getButton, setOnLongClick and refresh use: 0 is previous, 1
   * is play and 2 is next.
   */
  private static final int[] buttonIds = { R.id.fab_prev, R.id.fab_play, R.id.fab_next, R.id.fab_jump, R.id.fab_index };

  private final View bar;
  private final ImageView[] buttons = new ImageView[buttonIds.length];
  private final ProgressBar progress;
  /**
   * hasPrevious and nextEnabled start true, so those buttons are enabled until told otherwise.
   */
  private boolean replayMode, hasPrevious = true, nextEnabled = true, held, streaming, expanded;

  public FabController(BaseActivity activity) {
    bar = activity.findViewById(R.id.fab_bar);
    for (int i = 0; i < buttonIds.length; i++) buttons[i] = activity.findViewById(buttonIds[i]);
    progress = activity.findViewById(R.id.fab_progress);
    // Draws the buttons from the initial state and the stream's current state.
    refresh();
  }

  public View getButton(int index) { return buttons[index]; }

  public void setOnLongClick(int index, View.OnLongClickListener listener) {
    buttons[index].setOnLongClickListener(listener);
  }

  public void show() {
    // Cancelling a running fade keeps its end state from overriding this one.
    bar.animate().cancel();
    bar.setVisibility(View.VISIBLE);
    bar.animate().alpha(1f).setDuration(200);
  }

  public void hide() {
    bar.animate().cancel();
    // Alpha is left at 0 so the next show fades in from nothing.
    bar.setAlpha(0f);
    bar.setVisibility(View.GONE);
  }

  public boolean isShown() { return bar.getVisibility() == View.VISIBLE; }

  /**
   * In replay mode (the track played for a while) previous restarts the track, so the button is
   * enabled even without a previous track.
   */
  public void setPrevState(boolean replayMode, boolean hasPrevious) {
    this.replayMode = replayMode;
    this.hasPrevious = hasPrevious;
    refresh();
  }

  public void setNextEnabled(boolean enabled) {
    nextEnabled = enabled;
    refresh();
  }

  /** The play button shows pause while a track plays and the text is not held. */
  public void setPlayState(boolean held, boolean streaming) {
    this.held = held;
    this.streaming = streaming;
    refresh();
  }

  /** Expanded, the play button plays the reference that the text shows. */
  public void setExpanded(boolean expanded, boolean animate) {
    this.expanded = expanded;
    // The scale of 1.2 marks the expanded state. Without animation it is applied at once.
    buttons[1].setActivated(expanded);
    if (animate) buttons[1].animate().scaleX(expanded ? 1.2f : 1f).scaleY(expanded ? 1.2f : 1f).setDuration(150);
    else {
      buttons[1].setScaleX(expanded ? 1.2f : 1f);
      buttons[1].setScaleY(expanded ? 1.2f : 1f);
    }
  }

  public boolean isExpanded() { return expanded; }

  /** Redraws the buttons from the state held and the stream's state. */
  public void refresh() {
    // Pause shows only when all three hold: streaming, not held, and the service reports PLAYING.
    boolean playing = streaming && !held && StreamService.getState() == StreamService.PLAYING;
    buttons[1].setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    buttons[0].setImageResource(replayMode ? android.R.drawable.ic_menu_rotate : android.R.drawable.ic_media_previous);
    setEnabled(0, replayMode || hasPrevious);
    setEnabled(2, nextEnabled);
  }

  private void setEnabled(int index, boolean enabled) {
    buttons[index].setEnabled(enabled);
    // A disabled button is dimmed to 40% alpha so the state shows.
    buttons[index].setAlpha(enabled ? 1f : 0.4f);
  }

  /** One second more of following the audio; the line fills and starts again. */
  public void tick(boolean working) {
    // When not working, the line is neither advanced nor hidden.
    if (!working) return;
    progress.setVisibility(View.VISIBLE);
    // Counts from 0 to max, then wraps: with a max of 60, the step after 60 is 0.
    progress.setProgress((progress.getProgress() + 1) % (progress.getMax() + 1));
  }

  public void resetProgress() {
    progress.setProgress(0);
    // INVISIBLE rather than GONE, so the bar keeps its size.
    progress.setVisibility(View.INVISIBLE);
  }
}
