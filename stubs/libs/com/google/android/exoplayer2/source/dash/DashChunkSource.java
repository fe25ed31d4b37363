// Stand-in for ExoPlayer 2.5 (not served here): DASH chunk source (type only; no DASH here).
package com.google.android.exoplayer2.source.dash;

/**
 * Declares none of the library's chunk-loading methods.
 */
public interface DashChunkSource {

  interface Factory {
  }
}
