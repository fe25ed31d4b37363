// Stand-in for ExoPlayer 2.5 (not served here): the byte input of an Extractor, with peeking.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface ExtractorInput {

  int read(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void readFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void skipFully(int length) throws IOException, InterruptedException;

  /** Peeks from the peek position without consuming; advances the peek position. */
  void peekFully(byte[] target, int offset, int length) throws IOException, InterruptedException;

  void resetPeekPosition();

  long getPeekPosition();

  long getPosition();

  long getLength();
}
