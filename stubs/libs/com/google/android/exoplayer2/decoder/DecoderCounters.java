// Stand-in for ExoPlayer 2.5 (not served here): decoder event counters (nothing is decoded here).
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
  public int decoderInitCount;
  public int decoderReleaseCount;
  public int renderedOutputBufferCount;
  public int droppedOutputBufferCount;
}
