// Stand-in for ExoPlayer 2.5 (not served here): a stream of samples for a renderer.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

import java.io.IOException;

public interface SampleStream {

  boolean isReady();

  void maybeThrowError() throws IOException;

  /** Returns C.RESULT_NOTHING_READ, C.RESULT_FORMAT_READ or C.RESULT_BUFFER_READ. */
  int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

  void skipData(long positionUs);
}
