// Stand-in for ExoPlayer 2.5 (not served here): receives an Extractor's tracks and seek map.
package com.google.android.exoplayer2.extractor;

public interface ExtractorOutput {

  TrackOutput track(int id, int type);

  void endTracks();

  void seekMap(SeekMap seekMap);
}
