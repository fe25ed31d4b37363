// Stand-in for ExoPlayer 2.5 (not served here): measures nothing, so it has no estimate.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {

  @Override
  public long getBitrateEstimate() {
    // This always returns NO_ESTIMATE, while ExoPlayer's meter estimates from transfers.
    return NO_ESTIMATE;
  }
}
