// Stand-in for ExoPlayer 2.5 (not served here): DRM session manager (the app always passes null).
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T extends ExoMediaCrypto> {
}
