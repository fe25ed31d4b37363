// Stand-in for ExoPlayer 2.5 (not served here): a loader that loads when asked to continue.
package com.google.android.exoplayer2.source;

public interface SequenceableLoader {

  interface Callback<T extends SequenceableLoader> {
    void onContinueLoadingRequested(T source);
  }

  long getNextLoadPositionUs();

  boolean continueLoading(long positionUs);
}
