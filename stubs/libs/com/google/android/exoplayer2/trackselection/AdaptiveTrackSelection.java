// Stand-in for ExoPlayer 2.5 (not served here): only its Factory is used by the app.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Factory only holds the meter and creates no selections.
 */
public class AdaptiveTrackSelection {

  public static final class Factory implements TrackSelection.Factory {

    private final BandwidthMeter bandwidthMeter;

    public Factory(BandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
    }
  }

  private AdaptiveTrackSelection() {}
}
