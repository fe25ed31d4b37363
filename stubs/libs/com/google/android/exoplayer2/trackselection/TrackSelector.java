// Stand-in for ExoPlayer 2.5 (not served here): base of track selectors. The clock engine of this
// stand-in selects no tracks, so no member is needed.
package com.google.android.exoplayer2.trackselection;

/**
 * This class declares no abstract selectTracks, unlike ExoPlayer's.
 */
public abstract class TrackSelector {
}
