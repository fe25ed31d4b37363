// Stand-in for ExoPlayer 2.5 (not served here): what a renderer can handle.
package com.google.android.exoplayer2;

public interface RendererCapabilities {

  int FORMAT_HANDLED = 4;
  int FORMAT_EXCEEDS_CAPABILITIES = 3;
  int FORMAT_UNSUPPORTED_SUBTYPE = 1;
  int FORMAT_UNSUPPORTED_TYPE = 0;

  int getTrackType();

  int supportsFormat(Format format) throws ExoPlaybackException;
}
