// Stand-in for ExoPlayer 2.5 (not served here): the Player interface and its EventListener.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

  interface EventListener {
    void onTimelineChanged(Timeline timeline, Object manifest);
    void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
    void onLoadingChanged(boolean isLoading);
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    void onRepeatModeChanged(int repeatMode);
    void onPlayerError(ExoPlaybackException error);
    void onPositionDiscontinuity();
    void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
  }

  int STATE_IDLE = 1;
  int STATE_BUFFERING = 2;
  int STATE_READY = 3;
  int STATE_ENDED = 4;

  int REPEAT_MODE_OFF = 0;

  void addListener(EventListener listener);
  void removeListener(EventListener listener);
  int getPlaybackState();
  void setPlayWhenReady(boolean playWhenReady);
  boolean getPlayWhenReady();
  void seekTo(long positionMs);
  void stop();
  void release();
  long getDuration();
  long getCurrentPosition();
}
