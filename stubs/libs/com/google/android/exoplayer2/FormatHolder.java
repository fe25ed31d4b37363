// Stand-in for ExoPlayer 2.5 (not served here): holds a Format read from a stream.
package com.google.android.exoplayer2;

public final class FormatHolder {
  public Format format;
}
