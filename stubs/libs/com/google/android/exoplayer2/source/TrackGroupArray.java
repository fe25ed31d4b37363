// Stand-in for ExoPlayer 2.5 (not served here): the track groups of a period.
package com.google.android.exoplayer2.source;

/**
 * No equals or hashCode here, so two arrays compare by identity, unlike ExoPlayer's.
 */
public final class TrackGroupArray {

  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  public final int length;
  private final TrackGroup[] trackGroups;

  public TrackGroupArray(TrackGroup... trackGroups) {
    this.trackGroups = trackGroups;
    this.length = trackGroups.length;
  }

  public TrackGroup get(int index) {
    return trackGroups[index];
  }

  /** The index of this very group instance, or -1. */
  public int indexOf(TrackGroup group) {
    for (int i = 0; i < length; i++) {
      if (trackGroups[i] == group) {
        return i;
      }
    }
    return -1;
  }
}
