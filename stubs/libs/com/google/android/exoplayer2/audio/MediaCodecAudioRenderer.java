// Stand-in for ExoPlayer 2.5 (not served here): the audio renderer. It decodes and plays nothing:
// it is always ready, and ended once the position reaches the media duration (or at once when
// the source gave it no audio format). Message C.MSG_SET_VOLUME is kept.
package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MimeTypes;

public class MediaCodecAudioRenderer extends BaseRenderer {

  private final Handler eventHandler;
  private final AudioRendererEventListener eventListener;
  private boolean hasFormat;
  private long offsetUs;
  private long positionUs;
  private float volume = 1f;

  public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector, Handler eventHandler,
      AudioRendererEventListener eventListener) {
    this(mediaCodecSelector, null, true, eventHandler, eventListener, null);
  }

  public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
      DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler,
      AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities) {
    // The codec selector, DRM session manager, clear-samples flag and audio capabilities are all
    // ignored in this stub, while ExoPlayer's renderer uses the selector to find a decoder and the
    // capabilities to set up audio output.
    super(C.TRACK_TYPE_AUDIO);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public int supportsFormat(Format format) throws ExoPlaybackException {
    // Every audio MIME type counts as handled without asking the codec selector for a decoder as
    // ExoPlayer does, so this stub never answers FORMAT_UNSUPPORTED_SUBTYPE or
    // FORMAT_EXCEEDS_CAPABILITIES for audio.
    return MimeTypes.isAudio(format.sampleMimeType) ? FORMAT_HANDLED : FORMAT_UNSUPPORTED_TYPE;
  }

  @Override
  protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    this.offsetUs = offsetUs;
    hasFormat = formats.length > 0;
    if (hasFormat && eventHandler != null && eventListener != null) {
      final Format format = formats[0];
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onAudioInputFormatChanged(format);
        }
      });
    }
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
    return true;
  }

  @Override
  public boolean isEnded() {
    long durationUs = getStreamDurationUs();
    return !hasFormat || (durationUs != C.TIME_UNSET && positionUs - offsetUs >= durationUs);
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == C.MSG_SET_VOLUME) {
      volume = (Float) message;
    } else {
      super.handleMessage(messageType, message);
    }
  }

  @Override
  protected void onStopped() {
    // Nothing is playing.
  }
}
