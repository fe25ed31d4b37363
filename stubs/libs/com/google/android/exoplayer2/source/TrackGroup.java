// Stand-in for ExoPlayer 2.5 (not served here): formats of the same content.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Arrays;

public final class TrackGroup {

  public final int length;
  private final Format[] formats;

  public TrackGroup(Format... formats) {
    Assertions.checkState(formats.length > 0);
    this.formats = formats;
    this.length = formats.length;
  }

  public Format getFormat(int index) {
    return formats[index];
  }

  /** The index of this very format instance, or -1. */
  public int indexOf(Format format) {
    for (int i = 0; i < formats.length; i++) {
      if (format == formats[i]) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    return Arrays.equals(formats, ((TrackGroup) obj).formats);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(formats);
  }
}
