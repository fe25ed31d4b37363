// Stand-in for ExoPlayer 2.5 (not served here): chooses decoders; only DEFAULT is used and no
// decoder is ever chosen by the stand-in renderers.
package com.google.android.exoplayer2.mediacodec;

/**
 * Has no methods, unlike ExoPlayer's decoder-choosing interface.
 */
public interface MediaCodecSelector {

  MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
