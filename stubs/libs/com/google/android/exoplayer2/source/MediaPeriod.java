// Stand-in for ExoPlayer 2.5 (not served here): one period of a MediaSource (the clock engine of
// this stand-in never creates periods).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.io.IOException;

public interface MediaPeriod extends SequenceableLoader {

  interface Callback extends SequenceableLoader.Callback<MediaPeriod> {
    void onPrepared(MediaPeriod mediaPeriod);
  }

  void prepare(Callback callback, long positionUs);

  void maybeThrowPrepareError() throws IOException;

  TrackGroupArray getTrackGroups();

  long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs);

  void discardBuffer(long positionUs);

  long readDiscontinuity();

  long getBufferedPositionUs();

  long seekToUs(long positionUs);
}
