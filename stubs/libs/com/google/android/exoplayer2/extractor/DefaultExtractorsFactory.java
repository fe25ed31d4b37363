// Stand-in for ExoPlayer 2.5 (not served here): only the (stand-in) MP4 extractor is offered.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

  @Override
  public synchronized Extractor[] createExtractors() {
    return new Extractor[] {new Mp4Extractor()};
  }
}
