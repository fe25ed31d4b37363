// Stand-in for ExoPlayer 2.5 (not served here): makes the extractors to try on a stream.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
  Extractor[] createExtractors();
}
