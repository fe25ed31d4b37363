// Stand-in for ExoPlayer 2.5 (not served here): recognises an MP4 stream by its leading ftyp box
// and extracts no samples (read ends the input at once).
package com.google.android.exoplayer2.extractor.mp4;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;

import java.io.IOException;

public final class Mp4Extractor implements Extractor {

  public static final int FLAG_WORKAROUND_IGNORE_EDIT_LISTS = 1;

  private ExtractorOutput output;

  public Mp4Extractor() {
    this(0);
  }

  /**
   * The flags are ignored in this stub, while ExoPlayer keeps them, and
   * FLAG_WORKAROUND_IGNORE_EDIT_LISTS there makes the extractor disregard edit lists.
   */
  public Mp4Extractor(int flags) {
  }

  /** True when the input starts with a box of type "ftyp" whose size is plausible. */
  @Override
  public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
    // Only the first box header is peeked here, while ExoPlayer's sniffer walks further boxes and
    // checks the ftyp brands against the ones it supports.
    byte[] header = new byte[8];
    input.peekFully(header, 0, 8);
    long size = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFF) << 16)
        | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
    boolean isFtyp = header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
    // Size 1 means a 64-bit size follows; otherwise the box holds at least its header and a brand.
    return isFtyp && (size == 1 || size >= 16);
  }

  @Override
  public void init(ExtractorOutput output) {
    this.output = output;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException, InterruptedException {
    return RESULT_END_OF_INPUT;
  }

  @Override
  public void seek(long position, long timeUs) {
    // Nothing to reset.
  }

  @Override
  public void release() {
    // Nothing to release.
  }
}
