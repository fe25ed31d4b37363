// Stand-in for ExoPlayer 2.5 (not served here): the constants the stand-in and the app use.
package com.google.android.exoplayer2;

public final class C {

  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
  public static final int LENGTH_UNSET = -1;
  public static final long MICROS_PER_SECOND = 1000000L;

  public static final int RESULT_END_OF_INPUT = -1;
  public static final int RESULT_NOTHING_READ = -3;
  public static final int RESULT_BUFFER_READ = -4;
  public static final int RESULT_FORMAT_READ = -5;

  public static final int BUFFER_FLAG_KEY_FRAME = 1;
  public static final int BUFFER_FLAG_END_OF_STREAM = 4;
  public static final int BUFFER_FLAG_DECODE_ONLY = 0x80000000;

  public static final int SELECTION_FLAG_DEFAULT = 1;

  public static final int TRACK_TYPE_DEFAULT = 0;
  public static final int TRACK_TYPE_AUDIO = 1;
  public static final int TRACK_TYPE_VIDEO = 2;

  public static final int MSG_SET_SURFACE = 1;
  public static final int MSG_SET_VOLUME = 2;

  private C() {}
}
