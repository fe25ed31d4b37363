// Stand-in for ExoPlayer 2.5 (not served here): argument and state checks.
package com.google.android.exoplayer2.util;

public final class Assertions {

  private Assertions() {}

  /**
   * Always checks; ExoPlayer skips this when ASSERTIONS_ENABLED is false.
   */
  public static void checkArgument(boolean expression) {
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }

  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
