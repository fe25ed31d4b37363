// Stand-in for ExoPlayer 2.5 (not served here): the framework media crypto type (type only here).
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {

  private FrameworkMediaCrypto() {}
}
