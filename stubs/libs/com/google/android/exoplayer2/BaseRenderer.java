// Stand-in for ExoPlayer 2.5 (not served here): base class of renderers, with the state machine
// (disabled 0, enabled 1, started 2) and the hooks the app overrides.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.SampleStream;

public abstract class BaseRenderer implements Renderer, RendererCapabilities {

  private final int trackType;
  private int state;
  private SampleStream stream;
  /** Stand-in only: the media duration the engine learned from the source's timeline. */
  private long streamDurationUs = C.TIME_UNSET;

  public BaseRenderer(int trackType) {
    this.trackType = trackType;
  }

  @Override
  public final int getTrackType() {
    return trackType;
  }

  @Override
  public final int getState() {
    return state;
  }

  @Override
  public final void enable(Format[] formats, SampleStream stream, long positionUs,
      boolean joining, long offsetUs) throws ExoPlaybackException {
    // Enabling does not check the current state here, unlike ExoPlayer's BaseRenderer, which
    // asserts that the renderer is disabled.
    state = STATE_ENABLED;
    this.stream = stream;
    onEnabled(joining);
    onStreamChanged(formats, offsetUs);
    onPositionReset(positionUs, joining);
  }

  @Override
  public final void start() throws ExoPlaybackException {
    // A call in the wrong state is silently ignored here, in start, stop and disable alike;
    // ExoPlayer's BaseRenderer asserts the expected state and throws IllegalStateException.
    if (state == STATE_ENABLED) {
      state = STATE_STARTED;
      onStarted();
    }
  }

  @Override
  public final void resetPosition(long positionUs) throws ExoPlaybackException {
    onPositionReset(positionUs, false);
  }

  @Override
  public final void stop() throws ExoPlaybackException {
    if (state == STATE_STARTED) {
      state = STATE_ENABLED;
      onStopped();
    }
  }

  @Override
  public final void disable() {
    if (state != STATE_DISABLED) {
      state = STATE_DISABLED;
      stream = null;
      onDisabled();
    }
  }

  @Override
  public void handleMessage(int what, Object object) throws ExoPlaybackException {
    // Do nothing.
  }

  protected final SampleStream getStream() {
    return stream;
  }

  /** Stand-in only: the media duration in microseconds, or {@link C#TIME_UNSET}. */
  protected final long getStreamDurationUs() {
    return streamDurationUs;
  }

  /** Called by the stand-in engine when the source's timeline gives a duration. */
  final void setStreamDurationUs(long durationUs) {
    streamDurationUs = durationUs;
  }

  protected void onEnabled(boolean joining) throws ExoPlaybackException {
    // Do nothing.
  }

  protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    // Do nothing.
  }

  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    // Do nothing.
  }

  protected void onStarted() throws ExoPlaybackException {
    // Do nothing.
  }

  protected void onStopped() throws ExoPlaybackException {
    // Do nothing.
  }

  protected void onDisabled() {
    // Do nothing.
  }
}
