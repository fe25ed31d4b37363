// Stand-in for ExoPlayer 2.5 (not served here): maps times to byte positions.
package com.google.android.exoplayer2.extractor;

public interface SeekMap {

  boolean isSeekable();

  long getDurationUs();

  long getPosition(long timeUs);
}
