// Stand-in for ExoPlayer 2.5 (not served here): a bandwidth estimate source.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

  long NO_ESTIMATE = -1;

  long getBitrateEstimate();
}
