// Stand-in for ExoPlayer 2.5 (not served here): MIME type constants and checks.
package com.google.android.exoplayer2.util;

public final class MimeTypes {

  public static final String VIDEO_MP4 = "video/mp4";
  public static final String VIDEO_H264 = "video/avc";
  public static final String VIDEO_H265 = "video/hevc";
  public static final String VIDEO_UNKNOWN = "video/x-unknown";
  public static final String AUDIO_MP4 = "audio/mp4";
  public static final String AUDIO_AAC = "audio/mp4a-latm";
  public static final String AUDIO_UNKNOWN = "audio/x-unknown";

  private MimeTypes() {}

  public static boolean isAudio(String mimeType) {
    return "audio".equals(getTopLevelType(mimeType));
  }

  public static boolean isVideo(String mimeType) {
    return "video".equals(getTopLevelType(mimeType));
  }

  private static String getTopLevelType(String mimeType) {
    if (mimeType == null) {
      return null;
    }
    int indexOfSlash = mimeType.indexOf('/');
    if (indexOfSlash == -1) {
      throw new IllegalArgumentException("Invalid mime type: " + mimeType);
    }
    return mimeType.substring(0, indexOfSlash);
  }
}
