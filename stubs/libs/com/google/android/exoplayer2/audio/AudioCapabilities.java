// Stand-in for ExoPlayer 2.5 (not served here): audio output capabilities (the app passes null).
package com.google.android.exoplayer2.audio;

public final class AudioCapabilities {

  private AudioCapabilities() {}
}
