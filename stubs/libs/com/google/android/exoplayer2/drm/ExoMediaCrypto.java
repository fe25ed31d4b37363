// Stand-in for ExoPlayer 2.5 (not served here): marker for a media crypto type.
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
