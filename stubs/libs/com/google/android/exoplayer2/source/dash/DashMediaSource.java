// Stand-in for ExoPlayer 2.5 (not served here): DASH playback is not available in this stand-in;
// the source publishes no timeline and reports a source error, which reaches onPlayerError.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Only the manifest URI is kept, and the other constructor arguments are ignored, where
 * ExoPlayer's version loads the manifest through them.
 */
public final class DashMediaSource implements MediaSource {

  private final Uri manifestUri;

  public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
      DashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    this.manifestUri = manifestUri;
  }

  @Override
  public void prepareSource(ExoPlayer player, boolean isTopLevelSource, Listener listener) {
    // No timeline is ever published.
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    throw new IOException("DASH playback is not available: " + manifestUri);
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    throw new UnsupportedOperationException("DASH playback is not available");
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
  }

  @Override
  public void releaseSource() {
  }
}
