package util;

import app.core.AppGlobals;

/**
 * Periodic tasks on the main thread.
 */
public final class Timers {
  private Timers() { }

  /**
   * A task that ticks every period while it is started. {@link #schedule(long)} sets the period;
   * {@link #start()} and {@link #stop()} are called by whoever registers the task.
   */
  public abstract static class Task implements Runnable {
    public final int id;
    private long periodMs;
    private boolean started;

    public Task(int id) { this.id = id; }

    public abstract void onTick();

    public Task schedule(long periodMs) {
      this.periodMs = periodMs;
      if (started) start();
      return this;
    }

    /** Ticks first one period from now, then every period. */
    public void start() {
      AppGlobals.handler.removeCallbacks(this);
      started = periodMs > 0;
      if (started) AppGlobals.handler.postDelayed(this, periodMs);
    }

    public void stop() {
      started = false;
      AppGlobals.handler.removeCallbacks(this);
    }

    @Override
    public final void run() {
      if (!started) return;
      AppGlobals.handler.postDelayed(this, periodMs);
      onTick();
    }
  }
}
