// Stand-in for ExoPlayer 2.5 (not served here): the timeline a MediaSource publishes.
package com.google.android.exoplayer2;

public abstract class Timeline {

  /** A window of the timeline; this stand-in keeps its duration and seekability. */
  public static final class Window {
    public boolean isSeekable;
    public boolean isDynamic;
    public long durationUs;

    public Window set(long durationUs, boolean isSeekable, boolean isDynamic) {
      this.durationUs = durationUs;
      this.isSeekable = isSeekable;
      this.isDynamic = isDynamic;
      return this;
    }

    public long getDurationMs() {
      return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    public long getDurationUs() {
      return durationUs;
    }
  }

  /** A period of the timeline; this stand-in keeps its window index and duration. */
  public static final class Period {
    public int windowIndex;
    public long durationUs;

    public Period set(int windowIndex, long durationUs) {
      this.windowIndex = windowIndex;
      this.durationUs = durationUs;
      return this;
    }

    public long getDurationMs() {
      return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    public long getDurationUs() {
      return durationUs;
    }
  }

  public final boolean isEmpty() {
    return getWindowCount() == 0;
  }

  public abstract int getWindowCount();

  public final Window getWindow(int windowIndex, Window window) {
    return getWindow(windowIndex, window, false);
  }

  public abstract Window getWindow(int windowIndex, Window window, boolean setIds);

  public abstract int getPeriodCount();

  public final Period getPeriod(int periodIndex, Period period) {
    return getPeriod(periodIndex, period, false);
  }

  public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);
}
