/*
 * Extends ExoPlayer's MediaCodecAudioRenderer. Each render pass first lets the superclass render,
 * then finds the timeline clip at the current position. That clip drives two side jobs: audio
 * focus through updateAudioFocus, and subtitle text through updateSubtitle. updateSubtitle posts
 * to a Handler on the playout looper, whose callback builds a subtitle Section for the
 * TimelineEventListener. lastPositionUs and lastCut are written on the render path and read when
 * messages are delivered.
 */
package com.norlato.player;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.api.domain.session.timeline.TrackIdentifier;
import com.norlato.api.domain.session.timeline.api.AudioTrack;
import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.core.AppLocale;
import com.norlato.core.logging.Logger;
import com.norlato.pt.NorlaToApplication;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.Objects;

/**
 * Audio renderer that holds audio focus only while the current clip is enabled and getState() returns
 * STATE_STARTED. It also reports subtitle changes to the timeline listener as subtitle boundaries.
 */
class TimelineAudioRenderer extends MediaCodecAudioRenderer
      implements AudioManager.OnAudioFocusChangeListener, Handler.Callback {
  // Renderer state while started
  private static final int STATE_STARTED = 2;
  /**
   * Other message types are passed on to the superclass in handleMessage(int, Object).
   */
  private static final int MSG_SET_SUBTITLE_ENABLED = 3;

  private final Timeline timeline;
  private TimelineRenderer.TimelineEventListener eventListener;
  private final Handler handler;
  private final AudioManager audioManager;
  private long lastPositionUs;
  private boolean audioFocusHeld;
  private boolean subtitlesEnabled;

  @SuppressWarnings("SameParameterValue")
  TimelineAudioRenderer(MediaCodecSelector mediaCodecSelector,
                        DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                        boolean playClearSamplesWithoutKeys, Handler eventHandler,
                        AudioRendererEventListener eventListener,
                        Timeline timeline, TimelineRenderer.TimelineEventListener eventListener1,
                        final Handler playoutHandler) {
    super(mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler,
          eventListener, null);
    this.timeline = timeline;
    this.eventListener = eventListener1;
    this.handler = new Handler(playoutHandler.getLooper(), this);
    audioManager = (AudioManager) NorlaToApplication.getInstance().getApplicationContext()
          .getSystemService(android.content.Context.AUDIO_SERVICE);
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    super.render(positionUs, elapsedRealtimeUs);
    // With subtitles enabled the default track is skipped and the combined audio is searched. The
    // combined audio is also used when no default track exists.
    AudioTrack track = subtitlesEnabled ? null : timeline.getAudioTrack(TrackIdentifier.Default);
    TimelineClip clip = (track != null ? track : timeline.getCombinedAudio())
          .getClipAt(positionUs - 60000000L).cut;
    updateAudioFocus(clip.isEnabled() && getState() == STATE_STARTED);
    if (getState() == STATE_STARTED) {
      updateSubtitle(clip);
    }
    lastPositionUs = positionUs;
  }

  /**
   * Last clip a subtitle was posted for. It is compared with equals, so each clip's subtitle is
   * sent once until onPositionReset clears it.
   */
  private TimelineClip lastCut;

  private void updateSubtitle(TimelineClip cut) {
    if (!Objects.equals(lastCut, cut)) {
      // The lowercased language code is the metadata key. Missing metadata or no entry for that
      // language gives a null text, which still produces a subtitle event.
      String language = AppLocale.getSavedLanguage().getCode().toLowerCase();
      String text = cut.getMetadata() != null ? (String) cut.getMetadata().get(language) : null;
      // The subtitle spans the whole clip, from its start to its start plus its length.
      handler.obtainMessage(MSG_SEND_SUBTITLE_EVENT, new SubtitleMessage(text, cut.getStart(), cut.getStart()+cut.getLength())).sendToTarget();
      lastCut = cut;
    }
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    switch (messageType) {
      // Handles messages sent to this renderer. The payload must be a Boolean, and the new setting
      // takes effect on the next render pass.
      case MSG_SET_SUBTITLE_ENABLED:
        subtitlesEnabled = (Boolean) message;
        break;
      default:
        super.handleMessage(messageType, message);
    }
  }

  private void updateAudioFocus(boolean allowAudio) {
    // Focus is marked held only when the request is granted, so a refused request is retried on
    // the next render pass. Abandon runs only while focus is marked held.
    if (allowAudio && !audioFocusHeld) {
      audioFocusHeld = audioManager.requestAudioFocus(this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                  == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } else if (!allowAudio && audioFocusHeld) {
      audioManager.abandonAudioFocus(this);
      audioFocusHeld = false;
    }
  }

  @Override
  protected void onStopped() {
    super.onStopped();
    // Stopping gives up focus and drops subtitle messages still queued, so none arrive after the
    // stop.
    updateAudioFocus(false);
    handler.removeMessages(MSG_SEND_SUBTITLE_EVENT);
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onPositionReset(positionUs, joining);
    // Forces the subtitle for the new position to be sent even if that position belongs to the
    // same clip as before.
    lastCut = null;
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    // Focus changes are only logged and do not update audioFocusHeld.
    Logger.debug("TimelineAudioRenderer", "AudioFocus Changed: %s", focusChange);
  }

  private static final int MSG_SEND_SUBTITLE_EVENT = 1;

  @Override
  public boolean handleMessage(Message message) {
    boolean msgHandled;
    switch (message.what) {
      case MSG_SEND_SUBTITLE_EVENT:
        // The state is checked again on delivery because the renderer may have left the started
        // state after the message was queued. The event carries lastPositionUs as of delivery, not
        // of posting.
        if (getState() == STATE_STARTED) {
          SubtitleMessage msg = (SubtitleMessage) message.obj;
          final Section section = new Section(Section.SectionType.Subtitle, null, msg.getStartUs(), msg.getEndUs());
          section.setText(msg.getText());
          SectionBoundary boundary = new SectionBoundary(section, true);
          eventListener.onTimelineEvent(boundary, lastPositionUs);
        }
        msgHandled = true;
        break;
      default:
        msgHandled = false;
        break;
    }
    return msgHandled;
  }


  private static class SubtitleMessage {
    private String text;
    private long startUs;
    private long endUs;

    SubtitleMessage(String text, long startUs, long endUs) {
      this.text = text;
      this.startUs = startUs;
      this.endUs = endUs;
    }

    String getText() {
      return text;
    }

    long getStartUs() {
      return startUs;
    }

    long getEndUs() {
      return endUs;
    }
  }
}
