// Stand-in for ExoPlayer 2.5 (not served here): builds the clock-driven player of this stand-in.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

  private ExoPlayerFactory() {}

  /**
   * The player runs a clock on its own thread and calls the renderers from it; listener callbacks
   * arrive on the Looper of the calling thread (or the main Looper if it has none).
   */
  public static ExoPlayer newInstance(Renderer[] renderers, TrackSelector trackSelector) {
    return new ExoPlayerImpl(renderers, trackSelector);
  }
}
