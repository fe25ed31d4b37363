package com.norlato.api.domain.session.timeline.api;

import com.norlato.api.domain.session.timeline.TimelinePosition;

import java.util.List;

/**
 * represents a list of consequently played timeline cut. Contains methods to append and to query for timeline cuts
 * which are available at the specified point of time
 *
 */
public interface Track2 extends List<TimelineClip> {

  /**
   * position is in microseconds, like the rest of the timeline.
   */
  TimelinePosition getClipAt(long position);

  TimelineClip insertClip(TimelineClip clip);
}
