// Stand-in for ExoPlayer 2.5 (not served here): receives one track's format and samples.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;

import java.io.IOException;

public interface TrackOutput {

  void format(Format format);

  /** Appends up to length bytes of sample data; returns the count, or C.RESULT_END_OF_INPUT. */
  int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
      throws IOException, InterruptedException;

  /** Ends a sample: its size bytes end offset bytes before the last appended byte. */
  void sampleMetadata(long timeUs, int flags, int size, int offset, byte[] encryptionKey);
}
