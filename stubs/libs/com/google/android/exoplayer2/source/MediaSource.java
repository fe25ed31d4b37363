// Stand-in for ExoPlayer 2.5 (not served here): a source of media that publishes a Timeline.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;

import java.io.IOException;

public interface MediaSource {

  /** Told of each new Timeline; may be called on any thread. */
  interface Listener {
    void onSourceInfoRefreshed(Timeline timeline, Object manifest);
  }

  /** Identifies a period of the source's timeline. */
  final class MediaPeriodId {
    public final int periodIndex;

    public MediaPeriodId(int periodIndex) {
      this.periodIndex = periodIndex;
    }
  }

  void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener);

  void maybeThrowSourceInfoRefreshError() throws IOException;

  MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator);

  void releasePeriod(MediaPeriod mediaPeriod);

  void releaseSource();
}
