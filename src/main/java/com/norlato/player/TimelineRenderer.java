/*
 * ExoPlayer renderer with no media of its own that turns the session timeline into callbacks.
 * onPositionReset snaps the new position, queues a seek message with the sections covering it, and
 * reloads the pending boundary queue from that point. render then moves due boundaries from the
 * queue into batches. Both kinds of message are posted to a Handler on the playout looper, and
 * handleMessage passes them to the TimelineEventListener. pendingEvents is created only in
 * loadEvents, so a position reset must come before the first render.
 */
package com.norlato.player;

import android.os.Handler;
import android.os.Message;

import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.core.logging.Logger;
import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Receives events scheduled on the session timeline and notifies them through a call back
 * interface.
 */
public class TimelineRenderer extends BaseRenderer implements Handler.Callback {
  /**
   * A dummy Format instance, the only format this renderer handles.
   */
  public static final Format DEFAULT_FORMAT = Format.createContainerFormat("", "application/application",
      "application/application", "", 0, 0, "");
  private final Timeline timeline;
  private final Handler handler;
  /**
   * A value of -1 means no playback position has been recorded yet. Otherwise it holds timeline
   * time, already shifted by the offset.
   */
  private long playbackPosition = -1;
  private long lastStartPosition = -1;
  private LinkedList<SectionBoundary> pendingEvents;
  /**
   * A value of -1 means no seek is in progress. Otherwise it holds the snapped target of the
   * latest position reset.
   */
  private long pendingSeekPosition = -1;
  private TimelineEventListener eventListener;

  TimelineRenderer(Timeline timeline, TimelineEventListener eventListener, final Handler playoutHandler) {
    super(0);
    this.timeline = timeline;
    this.eventListener = eventListener;
    this.handler = new Handler(playoutHandler.getLooper(), this);
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    positionUs -= 60000000L; // Timeline positions are offset by 60 seconds

    // After a reset, events are held while the position stays at the reset point. The first render
    // at a different position cancels the seek, and dispatch starts on the render after that. For
    // example, a reset at 90,000,000 µs gives lastStartPosition 30,000,000; renders there wait,
    // and a render at 90,020,000 µs clears the seek.
    if (pendingSeekPosition != -1) {
      if (positionUs != lastStartPosition) {
        pendingSeekPosition = -1; // Cancel the seek
      }
    } else {
      playbackPosition = positionUs;
      dispatchEvents();
    }
  }

  private void dispatchEvents() {
    if (pendingSeekPosition == -1) {
      List<SectionBoundary> boundaries = new ArrayList<>();
      while (!pendingEvents.isEmpty()) {
        SectionBoundary timelineEvent = pendingEvents.get(0);
        // Boundaries up to 2 µs ahead of the position count as due. The loop stops at the first
        // later boundary, so the queue must be in ascending time order. With the position at
        // 5,000,000, boundaries at 4,999,000 and 5,000,002 go out and one at 5,000,010 stays.
        if (timelineEvent.getTime() <= playbackPosition + 2L) {
          boundaries.add(pendingEvents.poll());
        } else {
          break;
        }
      }

      if (!boundaries.isEmpty()) {
        handler.obtainMessage(MSG_SEND_EVENTS, boundaries).sendToTarget();
      }
    }
  }

  @Override
  public boolean isReady() {
    // Always ready to render timeline events.
    return true;
  }

  @Override
  public boolean isEnded() {
    // Ended once no timeline section covers the playback position.
    return timeline.getSectionsAt(playbackPosition).isEmpty();
  }

  @Override
  public int supportsFormat(Format format) {
    // Only the dummy timeline format is handled.
    return Objects.equals(format, DEFAULT_FORMAT) ? 4 : 0;
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    super.onPositionReset(positionUs, joining);

    this.lastStartPosition = positionUs - 60000000L; // Timeline positions are offset by 60 seconds
    long snapPosition = this.timeline.snapToFfwdMark(this.lastStartPosition);
    // With no seek pending, a last position of 40,000,000 and a snap to 20,000,000 gives
    // backwards. While a seek is pending, the new target is compared with the pending one instead.
    // A first reset, before any position exists, counts as backwards.
    boolean isBackwards = pendingSeekPosition == -1
        ? playbackPosition == -1
        || playbackPosition > snapPosition
        : pendingSeekPosition > snapPosition;
    pendingSeekPosition = snapPosition;
    queueSeekEvents(isBackwards, snapPosition);
    loadEvents(snapPosition);
  }

  private void queueSeekEvents(boolean isBackwards, long position) {
    // Drops an undelivered earlier seek message so only the latest seek reaches the listener.
    // Nothing is sent when no sections cover the position.
    handler.removeMessages(MSG_SEND_SEEK_EVENTS);
    List<Section> sections = timeline.getSectionsAt(position);
    if (sections != null && !sections.isEmpty()) {
      handler.obtainMessage(MSG_SEND_SEEK_EVENTS, new SeekEventMessage(sections, isBackwards, position))
          .sendToTarget();
    }
  }

  private void loadEvents(long snapPosition) {
    // Replaces the queue, so boundaries loaded before the reset are discarded.
    pendingEvents = new LinkedList<>();
    List<SectionBoundary> boundaries = timeline.getEventTimeline().getEventsAt(snapPosition);
    pendingEvents.addAll(boundaries);
  }

  interface TimelineEventListener {
    void onTimelineEvent(SectionBoundary boundary, long position);
    void onSeekEvents(List<Section> overlappingSections, boolean isBackwards, long positionUs);
  }

  private static class SeekEventMessage {
    private final List<Section> sections;
    private final boolean playWhenReady;
    private final long positionUs;

    /**
     * The playWhenReady slot receives the isBackwards flag from queueSeekEvents and is passed on
     * as the isBackwards argument of onSeekEvents.
     */
    private SeekEventMessage(List<Section> sections, boolean playWhenReady, long positionUs) {
      this.sections = sections;
      this.playWhenReady = playWhenReady;
      this.positionUs = positionUs;
    }
  }

  private static final int MSG_SEND_EVENTS = 1;
  private static final int MSG_SEND_SEEK_EVENTS = 2;

  @Override
  public boolean handleMessage(Message message) {
    boolean msgHandled;
    switch (message.what) {
      case MSG_SEND_EVENTS:
        @SuppressWarnings("unchecked")
        List<SectionBoundary> boundaries = (List<SectionBoundary>) message.obj;
        for (SectionBoundary boundary : boundaries) {
          // Uses playbackPosition at delivery time, which may be later than when the batch was
          // queued.
          eventListener.onTimelineEvent(boundary, playbackPosition);
        }
        msgHandled = true;
        break;
      case MSG_SEND_SEEK_EVENTS:
        SeekEventMessage seekEvent = (SeekEventMessage) message.obj;
        Logger.debug("SessionActivity[TrackRenderer]", "MSG_SEND_SEEK_EVENTS %d", seekEvent.positionUs);
        eventListener.onSeekEvents(seekEvent.sections, seekEvent.playWhenReady, seekEvent.positionUs);
        msgHandled = true;
        break;
      default:
        msgHandled = false;
        break;
    }
    return msgHandled;
  }
}
