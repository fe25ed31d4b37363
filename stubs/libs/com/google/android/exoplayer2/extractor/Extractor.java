// Stand-in for ExoPlayer 2.5 (not served here): reads samples from a container.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface Extractor {

  int RESULT_CONTINUE = 0;
  int RESULT_SEEK = 1;
  int RESULT_END_OF_INPUT = -1;

  boolean sniff(ExtractorInput input) throws IOException, InterruptedException;

  void init(ExtractorOutput output);

  int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException, InterruptedException;

  void seek(long position, long timeUs);

  void release();
}
