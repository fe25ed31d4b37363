// Stand-in for ExoPlayer 2.5 (not served here): the error reported through onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_RENDERER = 1;
  public static final int TYPE_UNEXPECTED = 2;

  public final int type;
  public final int rendererIndex;

  public static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
  }

  public static ExoPlaybackException createForRenderer(Exception cause, int rendererIndex) {
    return new ExoPlaybackException(TYPE_RENDERER, cause, rendererIndex);
  }

  static ExoPlaybackException createForUnexpected(RuntimeException cause) {
    return new ExoPlaybackException(TYPE_UNEXPECTED, cause, -1);
  }

  private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
    super(cause);
    this.type = type;
    this.rendererIndex = rendererIndex;
  }

  /**
   * Only casts the cause here; ExoPlayer first checks the type and throws IllegalStateException
   * when it does not match.
   */
  public IOException getSourceException() {
    return (IOException) getCause();
  }

  public Exception getRendererException() {
    return (Exception) getCause();
  }

  public RuntimeException getUnexpectedException() {
    return (RuntimeException) getCause();
  }
}
