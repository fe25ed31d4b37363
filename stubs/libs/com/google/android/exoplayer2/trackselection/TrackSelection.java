// Stand-in for ExoPlayer 2.5 (not served here): a selection of tracks from one TrackGroup.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

/**
 * This Factory has no createTrackSelection method, unlike ExoPlayer's.
 */
public interface TrackSelection {

  /** Creates track selections (the clock engine of this stand-in never asks for one). */
  interface Factory {
  }

  TrackGroup getTrackGroup();

  int length();

  int getIndexInTrackGroup(int index);
}
