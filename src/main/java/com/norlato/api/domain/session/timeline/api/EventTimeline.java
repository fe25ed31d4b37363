package com.norlato.api.domain.session.timeline.api;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;

import java.util.List;

/**
 * Represents timeline of events. Each event occurs on its own timeline point. Represents playback control
 * events triggers
 *
 */
public interface EventTimeline {

  /**
   * returns events at the given position.
   */
  List<SectionBoundary> getEventsAt(long position);

  /**
   * start and end are on the same microsecond scale as Timeline.getDuration().
   */
  List<SectionBoundary> getEventsBetween(long start, long end);

  /**
   * Events of the given section type that belong to comp.
   */
  List<SectionBoundary> getEvents(SessionComponent comp, Section.SectionType type, boolean s);
}
