// Stand-in for ExoPlayer 2.5 (not served here): the media format fields the app and stand-in use.
package com.google.android.exoplayer2;

import java.util.List;
import java.util.Objects;

public final class Format {

  public static final int NO_VALUE = -1;

  public final String id;
  public final String containerMimeType;
  public final String sampleMimeType;
  public final String codecs;
  public final int bitrate;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int selectionFlags;
  public final String language;

  public static Format createContainerFormat(String id, String containerMimeType,
      String sampleMimeType, String codecs, int bitrate, int selectionFlags, String language) {
    return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE,
        NO_VALUE, selectionFlags, language);
  }

  /**
   * The initializationData argument is dropped here, unlike ExoPlayer, whose Format keeps it in
   * its initializationData list.
   */
  public static Format createVideoContainerFormat(String id, String containerMimeType,
      String sampleMimeType, String codecs, int bitrate, int width, int height, float frameRate,
      List<byte[]> initializationData, int selectionFlags) {
    return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height,
        frameRate, selectionFlags, null);
  }

  Format(String id, String containerMimeType, String sampleMimeType, String codecs, int bitrate,
      int width, int height, float frameRate, int selectionFlags, String language) {
    this.id = id;
    this.containerMimeType = containerMimeType;
    this.sampleMimeType = sampleMimeType;
    this.codecs = codecs;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.selectionFlags = selectionFlags;
    this.language = language;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    Format other = (Format) obj;
    return bitrate == other.bitrate && width == other.width && height == other.height
        && Float.compare(frameRate, other.frameRate) == 0 && selectionFlags == other.selectionFlags
        && Objects.equals(id, other.id) && Objects.equals(containerMimeType, other.containerMimeType)
        && Objects.equals(sampleMimeType, other.sampleMimeType) && Objects.equals(codecs, other.codecs)
        && Objects.equals(language, other.language);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height,
        frameRate, selectionFlags, language);
  }

  @Override
  public String toString() {
    return "Format(" + id + ", " + containerMimeType + ", " + sampleMimeType + ", " + bitrate + ", "
        + language + ", [" + width + ", " + height + ", " + frameRate + "])";
  }
}
