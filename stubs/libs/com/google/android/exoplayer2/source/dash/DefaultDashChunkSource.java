// Stand-in for ExoPlayer 2.5 (not served here): only its Factory is used (no DASH here).
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Factory only holds its DataSource.Factory and creates no chunk sources.
 */
public class DefaultDashChunkSource implements DashChunkSource {

  public static final class Factory implements DashChunkSource.Factory {

    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }
  }

  private DefaultDashChunkSource() {}
}
