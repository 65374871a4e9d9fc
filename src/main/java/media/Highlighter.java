package media;

/**
 * Follows the verse that the audio is playing and tells a listener when verse highlighting
 * starts and stops.
 */
public class Highlighter {
  public interface Listener {
    /** Highlighting began; keepProgress is true when it resumes where it stopped. */
    void onHighlightStarted(boolean keepProgress);

    /** Highlighting ended; keepProgress is true when it may resume where it stopped. */
    void onHighlightStopped(boolean keepProgress);
  }

  private Listener listener;
  /**
   * 0 means no verse is kept.
   */
  private int verse;
  private boolean running;

  public void setListener(Listener listener) { this.listener = listener; }

  /**
   * Marks the verse the audio plays. The first verse of a run starts the highlighting; a verse
   * after the one that stopped keeps the progress.
   * @return whether the highlighted verse changed.
   */
  public boolean highlight(int verse) {
    // Compared with the previous verse before it is replaced.
    boolean changed = verse != this.verse;
    if (!running) {
      running = true;
      // Progress is kept only when a verse was kept and the new verse is not before it. An earlier
      // verse starts fresh.
      if (listener != null) listener.onHighlightStarted(verse >= this.verse && this.verse > 0);
    }
    this.verse = verse;
    return changed;
  }

  /** Ends the highlighting; without keepProgress the verse is cleared. */
  public void stop(boolean keepProgress) {
    // Cleared even when not running, so the next start does not keep progress.
    if (!keepProgress) verse = 0;
    if (!running) return;
    running = false;
    if (listener != null) listener.onHighlightStopped(keepProgress);
  }
}
