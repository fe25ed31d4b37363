/*
 * Holds an event timeline as a `TreeSet` of section start and end boundaries, ordered by
 * `SectionBoundary.compareBoundary`. Range queries build probe boundaries from sentinel types with
 * no component, so they can take `subSet` and `tailSet` views. `getEvents` instead scans the whole
 * set.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section.SectionType;
import com.norlato.api.domain.session.timeline.api.EventTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

public class EventTimelineImpl extends TreeSet<SectionBoundary> implements EventTimeline {

    @Override
    public List<SectionBoundary> getEventsBetween(long start, long end) {
        // The probes are start boundaries of `FirstEventType`, the lowest ordinal. Start
        // boundaries at `start` are therefore included, while end boundaries at `start` sort
        // before the probe and are left out. End boundaries at `end` fall inside the exclusive
        // upper bound.
        SectionBoundary section1 = new SectionBoundary(new Section(SectionType.FirstEventType, null, start, (long) start), true);
        SectionBoundary section2 = new SectionBoundary(new Section(SectionType.FirstEventType, null, end, (long) end), true);

        // Returns null, not an empty list, when `end` is not after `start` or nothing lies in the
        // range.
        if (section1.compareBoundary(section2) < 0) {
            NavigableSet<SectionBoundary> subSet = this.subSet(section1, true, section2, false);
            if (!subSet.isEmpty()) {
                return new ArrayList<>(subSet);
            }
        }
        return null;
    }

    @Override
    public List<SectionBoundary> getEventsAt(long frame) {
        // The probe is a start of `LastEventType`, the highest ordinal, taken exclusive. Every
        // boundary at `frame` sorts at or before it, so the result is a copy of all boundaries
        // strictly later than `frame`, up to the end of the set.
        NavigableSet<SectionBoundary> subSet = this.tailSet(new SectionBoundary(new Section(SectionType.LastEventType, null, frame, frame), true), false);
        return new ArrayList<>(subSet);
    }

    @Override
    public List<SectionBoundary> getEvents(SessionComponent component, SectionType type, boolean startOnly) {
        List<SectionBoundary> list = new ArrayList<>();
        for (SectionBoundary sectionBoundary : this) {
            // Boundaries whose section has no component are skipped. `component` must be non-null.
            // `startOnly` set to false keeps only end boundaries, not both kinds.
            if ((sectionBoundary.getSection().getComponent() != null)
                    && (sectionBoundary.getSection().getComponent().getId().equals(component.getId()))
                    && (sectionBoundary.getSection().getType() == type)
                    && (sectionBoundary.isStart() == startOnly)) {
                list.add(sectionBoundary);
            }
        }
        return list;
    }
}
