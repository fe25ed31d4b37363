// Stand-in for ExoPlayer 2.5 (not served here): a timeline of one window and one period.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.util.Assertions;

/**
 * setIds is ignored here, while ExoPlayer's version fills in period and window ids when it is set.
 */
public final class SinglePeriodTimeline extends Timeline {

  private final long durationUs;
  private final boolean isSeekable;

  public SinglePeriodTimeline(long durationUs, boolean isSeekable) {
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
  }

  @Override
  public int getWindowCount() {
    return 1;
  }

  @Override
  public Window getWindow(int windowIndex, Window window, boolean setIds) {
    Assertions.checkArgument(windowIndex == 0);
    return window.set(durationUs, isSeekable, false);
  }

  @Override
  public int getPeriodCount() {
    return 1;
  }

  @Override
  public Period getPeriod(int periodIndex, Period period, boolean setIds) {
    Assertions.checkArgument(periodIndex == 0);
    return period.set(0, durationUs);
  }
}
