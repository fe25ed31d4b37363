// Stand-in for ExoPlayer 2.5 (not served here): a byte position an Extractor asks to seek to.
package com.google.android.exoplayer2.extractor;

public final class PositionHolder {
  public long position;
}
