package util;

import android.os.SystemClock;

/**
 * Periodic tasks driven by a ticker that runs them about once a second.
 */
public final class Timers {
  private Timers() { }

  /**
   * A task whose {@link #onTick()} runs each time its period has passed. Whoever ticks it calls
   * {@link #run()} often (the stream service does, once a second while it runs).
   */
  public abstract static class Task implements Runnable {
    public final int id;
    private long periodMs, nextTick;

    public Task(int id) { this.id = id; }

    public abstract void onTick();

    /** Sets the period; the first tick comes one period from now. */
    public Task schedule(long periodMs) {
      this.periodMs = periodMs;
      // uptimeMillis does not count deep sleep, so time asleep does not bring a tick closer.
      nextTick = SystemClock.uptimeMillis() + periodMs;
      return this;
    }

    @Override
    public final void run() {
      long now = SystemClock.uptimeMillis();
      // A task whose period is 0 or less never ticks.
      if (periodMs <= 0 || now < nextTick) return;
      // The next tick is counted from now, so a late run pushes later ticks back instead of
      // catching up.
      nextTick = now + periodMs;
      onTick();
    }
  }
}
