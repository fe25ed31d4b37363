// Stand-in for ExoPlayer 2.5 (not served here): the video renderer. It decodes and draws nothing:
// it is always ready, ended once the position reaches the media duration (or at once without a
// video format), and reports onVideoSizeChanged with the width and height of the video format the
// source read from the MP4 header, when it has one. Message C.MSG_SET_SURFACE is kept.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;

public class MediaCodecVideoRenderer extends BaseRenderer {

  private final Handler eventHandler;
  private final VideoRendererEventListener eventListener;
  private Surface surface;
  private boolean hasFormat;
  private long offsetUs;
  private long positionUs;

  public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
      long allowedJoiningTimeMs, Handler eventHandler,
      VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
    this(context, mediaCodecSelector, allowedJoiningTimeMs, null, false, eventHandler,
        eventListener, maxDroppedFrameCountToNotify);
  }

  public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
      long allowedJoiningTimeMs, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler,
      VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
    // The codec selector, DRM manager, joining time and dropped-frame limit are ignored. This
    // class never sends onVideoEnabled, onVideoDecoderInitialized or onRenderedFirstFrame, though
    // ExoPlayer's renderer does.
    super(C.TRACK_TYPE_VIDEO);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public int supportsFormat(Format format) throws ExoPlaybackException {
    return MimeTypes.isVideo(format.sampleMimeType) ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;
  }

  @Override
  protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    this.offsetUs = offsetUs;
    hasFormat = formats.length > 0;
    if (!hasFormat || eventHandler == null || eventListener == null) {
      return;
    }
    final Format format = formats[0];
    eventHandler.post(new Runnable() {
      @Override
      public void run() {
        eventListener.onVideoInputFormatChanged(format);
        if (format.width > 0 && format.height > 0) {
          // Rotation 0 and ratio 1 are fixed here from the input format, while ExoPlayer's
          // renderer reports size, rotation and pixel ratio once frames are output.
          eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
        }
      }
    });
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    this.positionUs = positionUs;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    this.positionUs = positionUs;
  }

  @Override
  public boolean isReady() {
    // This is always true, while ExoPlayer's renderer waits for decoded output.
    return true;
  }

  @Override
  public boolean isEnded() {
    long durationUs = getStreamDurationUs();
    return !hasFormat || (durationUs != C.TIME_UNSET && positionUs - offsetUs >= durationUs);
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == C.MSG_SET_SURFACE) {
      // The surface is stored but never drawn to, unlike ExoPlayer's renderer.
      surface = (Surface) message;
    } else {
      super.handleMessage(messageType, message);
    }
  }
}
