// Stand-in for ExoPlayer 2.5 (not served here): a readable source of bytes.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

  interface Factory {
    DataSource createDataSource();
  }

  /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to readLength bytes; returns the count read, or C.RESULT_END_OF_INPUT. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  Uri getUri();

  void close() throws IOException;
}
