// Stand-in for ExoPlayer 2.5 (not served here): a renderer driven by the player. Reduced to what
// the clock engine of this stand-in calls (no RendererConfiguration or stream replacement).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.SampleStream;

public interface Renderer extends ExoPlayer.ExoPlayerComponent {

  int STATE_DISABLED = 0;
  int STATE_ENABLED = 1;
  int STATE_STARTED = 2;

  int getTrackType();

  int getState();

  void enable(Format[] formats, SampleStream stream, long positionUs, boolean joining,
      long offsetUs) throws ExoPlaybackException;

  void start() throws ExoPlaybackException;

  void resetPosition(long positionUs) throws ExoPlaybackException;

  void stop() throws ExoPlaybackException;

  void disable();

  void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;

  boolean isReady();

  boolean isEnded();
}
