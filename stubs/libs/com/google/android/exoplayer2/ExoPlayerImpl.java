// Stand-in for ExoPlayer 2.5 (not served here): the player behind ExoPlayerFactory. Nothing is
// decoded: a clock on the playback thread advances the position and calls the enabled renderers'
// render(positionUs + RENDERER_OFFSET_US, elapsedRealtimeUs) every TICK_MS while playing. The
// duration comes from the timeline the MediaSource publishes; playback ends when every renderer
// is ended or the position reaches the duration. Listener callbacks run on the Looper of the
// thread that created the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class ExoPlayerImpl implements ExoPlayer, Handler.Callback {

  /** The offset added to media positions before they reach the renderers (60 s). */
  static final long RENDERER_OFFSET_US = 60000000L;
  private static final int TICK_MS = 10;

  private static final int MSG_PREPARE = 0;
  private static final int MSG_SOURCE_INFO = 1;
  private static final int MSG_SET_PLAY_WHEN_READY = 2;
  private static final int MSG_SEEK = 3;
  private static final int MSG_STOP = 4;
  private static final int MSG_RELEASE = 5;
  private static final int MSG_CUSTOM = 6;
  private static final int MSG_TICK = 7;

  private final Renderer[] renderers;
  private final TrackSelector trackSelector;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private final Handler eventHandler;
  private final HandlerThread playbackThread;
  private final Handler playbackHandler;

  // Read on any thread, written on the playback thread (playWhenReady on the app thread).
  private volatile int playbackState = STATE_IDLE;
  private volatile boolean playWhenReady;
  private volatile long positionUs;
  private volatile long durationUs = C.TIME_UNSET;
  private volatile boolean released;

  // Playback thread only.
  private MediaSource mediaSource;
  private boolean renderersEnabled;
  private boolean renderersStarted;
  private long lastTickRealtimeUs;

  ExoPlayerImpl(Renderer[] renderers, TrackSelector trackSelector) {
    this.renderers = renderers.clone();
    // The track selector is never consulted here, whereas ExoPlayer uses it to choose the tracks,
    // and so the renderers, to enable; enableRenderers instead enables every renderer with the
    // formats it reports it handles.
    this.trackSelector = trackSelector;
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    eventHandler = new Handler(looper);
    playbackThread = new HandlerThread("ExoPlayerImplInternal:Handler",
        Process.THREAD_PRIORITY_AUDIO);
    playbackThread.start();
    playbackHandler = new Handler(playbackThread.getLooper(), this);
  }

  // Player / ExoPlayer, called on the app thread.

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void prepare(MediaSource mediaSource) {
    playbackHandler.obtainMessage(MSG_PREPARE, mediaSource).sendToTarget();
  }

  @Override
  public void setPlayWhenReady(final boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      this.playWhenReady = playWhenReady;
      playbackHandler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0)
          .sendToTarget();
      final int state = playbackState;
      postEvent(() -> {
        for (EventListener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, state);
        }
      });
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    playbackHandler.obtainMessage(MSG_SEEK, positionMs).sendToTarget();
  }

  @Override
  public void stop() {
    playbackHandler.sendEmptyMessage(MSG_STOP);
  }

  @Override
  public void release() {
    if (released) {
      return;
    }
    released = true;
    CountDownLatch done = new CountDownLatch(1);
    if (playbackHandler.sendMessage(playbackHandler.obtainMessage(MSG_RELEASE, done))) {
      awaitUninterruptibly(done, playbackThread);
    }
    eventHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public long getDuration() {
    long duration = durationUs;
    return duration == C.TIME_UNSET ? C.TIME_UNSET : duration / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return positionUs / 1000;
  }

  @Override
  public void sendMessages(ExoPlayerMessage... messages) {
    if (!released) {
      playbackHandler.obtainMessage(MSG_CUSTOM, new Object[] {messages, null}).sendToTarget();
    }
  }

  @Override
  public void blockingSendMessages(ExoPlayerMessage... messages) {
    if (released) {
      return;
    }
    if (Looper.myLooper() == playbackThread.getLooper()) {
      deliverMessages(messages);
      return;
    }
    CountDownLatch done = new CountDownLatch(1);
    if (playbackHandler.sendMessage(
        playbackHandler.obtainMessage(MSG_CUSTOM, new Object[] {messages, done}))) {
      awaitUninterruptibly(done, playbackThread);
    }
  }

  // Playback thread.

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_PREPARE:
        prepareInternal((MediaSource) msg.obj);
        return true;
      case MSG_SOURCE_INFO:
        Object[] info = (Object[]) msg.obj;
        sourceInfoInternal((MediaSource) info[0], (Timeline) info[1], info[2]);
        return true;
      case MSG_SET_PLAY_WHEN_READY:
        setPlayWhenReadyInternal(msg.arg1 != 0);
        return true;
      case MSG_SEEK:
        seekInternal((Long) msg.obj);
        return true;
      case MSG_STOP:
        resetInternal();
        setState(STATE_IDLE);
        return true;
      case MSG_RELEASE:
        resetInternal();
        playbackState = STATE_IDLE;
        playbackThread.quit();
        ((CountDownLatch) msg.obj).countDown();
        return true;
      case MSG_CUSTOM:
        Object[] custom = (Object[]) msg.obj;
        deliverMessages((ExoPlayerMessage[]) custom[0]);
        if (custom[1] != null) {
          ((CountDownLatch) custom[1]).countDown();
        }
        return true;
      case MSG_TICK:
        tick();
        return true;
      default:
        return false;
    }
  }

  private void prepareInternal(final MediaSource source) {
    resetInternal();
    positionUs = 0;
    durationUs = C.TIME_UNSET;
    mediaSource = source;
    setState(STATE_BUFFERING);
    try {
      source.prepareSource(this, true, (timeline, manifest) -> playbackHandler
          .obtainMessage(MSG_SOURCE_INFO, new Object[] {source, timeline, manifest}).sendToTarget());
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e));
      return;
    }
    scheduleTick(0);
  }

  private void sourceInfoInternal(MediaSource source, final Timeline timeline,
      final Object manifest) {
    if (source != mediaSource) {
      return;
    }
    durationUs = timeline.getWindowCount() > 0
        ? timeline.getWindow(0, new Timeline.Window()).getDurationUs() : C.TIME_UNSET;
    for (Renderer renderer : renderers) {
      if (renderer instanceof BaseRenderer) {
        ((BaseRenderer) renderer).setStreamDurationUs(durationUs);
      }
    }
    postEvent(() -> {
      for (EventListener listener : listeners) {
        listener.onTimelineChanged(timeline, manifest);
      }
    });
    if (!renderersEnabled) {
      try {
        enableRenderers(source);
      } catch (ExoPlaybackException e) {
        handleError(e);
        return;
      } catch (RuntimeException e) {
        handleError(ExoPlaybackException.createForUnexpected(e));
        return;
      }
    }
    scheduleTick(0);
  }

  private void enableRenderers(MediaSource source) throws ExoPlaybackException {
    Format[] formats = source instanceof ExtractorMediaSource
        ? ((ExtractorMediaSource) source).getStandInFormats() : new Format[0];
    for (Renderer renderer : renderers) {
      List<Format> handled = new ArrayList<>();
      for (Format format : formats) {
        if (renderer instanceof RendererCapabilities && ((RendererCapabilities) renderer)
            .supportsFormat(format) == RendererCapabilities.FORMAT_HANDLED) {
          handled.add(format);
        }
      }
      // Renderers get a null SampleStream here, so getStream() gives null and they read no
      // samples, unlike ExoPlayer, which hands each enabled renderer the stream of its selected
      // track.
      renderer.enable(handled.toArray(new Format[0]), null, positionUs + RENDERER_OFFSET_US,
          false, RENDERER_OFFSET_US);
    }
    renderersEnabled = true;
  }

  private void setPlayWhenReadyInternal(boolean playWhenReady) {
    if (playbackState != STATE_READY) {
      return;
    }
    try {
      if (playWhenReady) {
        startRenderers();
        scheduleTick(0);
      } else {
        stopRenderers();
        playbackHandler.removeMessages(MSG_TICK);
      }
    } catch (ExoPlaybackException e) {
      handleError(e);
    }
  }

  private void seekInternal(long positionMs) {
    long seekUs = Math.max(0, positionMs) * 1000;
    if (durationUs != C.TIME_UNSET) {
      seekUs = Math.min(seekUs, durationUs);
    }
    positionUs = seekUs;
    if (renderersEnabled) {
      try {
        stopRenderers();
        for (Renderer renderer : renderers) {
          renderer.resetPosition(seekUs + RENDERER_OFFSET_US);
        }
      } catch (ExoPlaybackException e) {
        handleError(e);
        return;
      }
      setState(STATE_BUFFERING);
      scheduleTick(0);
    }
    postEvent(() -> {
      for (EventListener listener : listeners) {
        listener.onPositionDiscontinuity();
      }
    });
  }

  private void tick() {
    if (mediaSource == null) {
      return;
    }
    try {
      if (playbackState == STATE_BUFFERING) {
        if (!renderersEnabled) {
          mediaSource.maybeThrowSourceInfoRefreshError();
        } else if (allRenderersReady()) {
          setState(STATE_READY);
          if (playWhenReady) {
            startRenderers();
          }
        }
      } else if (playbackState == STATE_READY && playWhenReady) {
        long nowUs = SystemClock.elapsedRealtime() * 1000;
        positionUs += nowUs - lastTickRealtimeUs;
        lastTickRealtimeUs = nowUs;
        // Reaching the duration ends playback here even when renderers have not ended; ExoPlayer
        // ends only once every enabled renderer reports isEnded.
        boolean reachedDuration = durationUs != C.TIME_UNSET && positionUs >= durationUs;
        if (reachedDuration) {
          positionUs = durationUs;
        }
        for (Renderer renderer : renderers) {
          renderer.render(positionUs + RENDERER_OFFSET_US, nowUs);
        }
        if (reachedDuration || allRenderersEnded()) {
          stopRenderers();
          setState(STATE_ENDED);
          return;
        }
        if (!allRenderersReady()) {
          stopRenderers();
          setState(STATE_BUFFERING);
        }
      } else {
        return;
      }
    } catch (IOException e) {
      handleError(ExoPlaybackException.createForSource(e));
      return;
    } catch (ExoPlaybackException e) {
      handleError(e);
      return;
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e));
      return;
    }
    scheduleTick(TICK_MS);
  }

  private void deliverMessages(ExoPlayerMessage[] messages) {
    try {
      for (ExoPlayerMessage message : messages) {
        message.target.handleMessage(message.messageType, message.message);
      }
    } catch (ExoPlaybackException e) {
      handleError(e);
    } catch (RuntimeException e) {
      handleError(ExoPlaybackException.createForUnexpected(e));
    }
  }

  private boolean allRenderersReady() {
    for (Renderer renderer : renderers) {
      if (!renderer.isReady()) {
        return false;
      }
    }
    return true;
  }

  private boolean allRenderersEnded() {
    for (Renderer renderer : renderers) {
      if (!renderer.isEnded()) {
        return false;
      }
    }
    return true;
  }

  private void startRenderers() throws ExoPlaybackException {
    lastTickRealtimeUs = SystemClock.elapsedRealtime() * 1000;
    if (!renderersStarted) {
      renderersStarted = true;
      for (Renderer renderer : renderers) {
        renderer.start();
      }
    }
  }

  private void stopRenderers() throws ExoPlaybackException {
    if (renderersStarted) {
      renderersStarted = false;
      for (Renderer renderer : renderers) {
        renderer.stop();
      }
    }
  }

  /** Stops and disables the renderers and releases the source. */
  private void resetInternal() {
    playbackHandler.removeMessages(MSG_TICK);
    try {
      stopRenderers();
    } catch (ExoPlaybackException | RuntimeException e) {
      // Stopping anyway.
    }
    renderersStarted = false;
    if (renderersEnabled) {
      renderersEnabled = false;
      for (Renderer renderer : renderers) {
        try {
          renderer.disable();
        } catch (RuntimeException e) {
          // Disabling anyway.
        }
      }
    }
    if (mediaSource != null) {
      try {
        mediaSource.releaseSource();
      } catch (RuntimeException e) {
        // Releasing anyway.
      }
      mediaSource = null;
    }
  }

  private void handleError(final ExoPlaybackException error) {
    postEvent(() -> {
      for (EventListener listener : listeners) {
        listener.onPlayerError(error);
      }
    });
    resetInternal();
    setState(STATE_IDLE);
  }

  private void setState(final int state) {
    if (playbackState != state) {
      playbackState = state;
      postEvent(() -> {
        for (EventListener listener : listeners) {
          listener.onPlayerStateChanged(playWhenReady, state);
        }
      });
    }
  }

  private void scheduleTick(long delayMs) {
    playbackHandler.removeMessages(MSG_TICK);
    playbackHandler.sendEmptyMessageDelayed(MSG_TICK, delayMs);
  }

  private void postEvent(Runnable event) {
    if (!released) {
      eventHandler.post(event);
    }
  }

  /** Waits for the latch, or until the playback thread has gone. */
  private static void awaitUninterruptibly(CountDownLatch latch, Thread thread) {
    boolean interrupted = false;
    while (latch.getCount() > 0 && thread.isAlive()) {
      try {
        latch.await(100, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
