package com.norlato.api.domain.session.timeline;

/**
 * Wraps a `Section` as either its start or its end edge, so one section adds two ordered points to
 * `EventTimelineImpl`.
 */
public class SectionBoundary implements Comparable<SectionBoundary> {
    private Section section;
    private boolean start;

    public SectionBoundary(Section section, boolean start) {
        this.start = start;
        this.section = section;
    }

    public Section getSection() {
        return section;
    }

    /**
     * For an end boundary this can be -1, which `Section.getEndTimeUs` returns when no end time is
     * known.
     */
    public Long getTime() {
        return start ? section.getStartTimeUs() : section.getEndTimeUs();
    }

    public boolean isOfType(Section.SectionType type) {
        return getSection().getType().equals(type);
    }

    public boolean isStart() {
        return start;
    }

    public boolean isEnd() {
        return !start;
    }

    private int sign() {
        return start ? 1 : -1;
    }

    @Override
    public int compareTo(SectionBoundary boundary) {
        return compareBoundary(boundary);
    }

    /**
     * Orders by time first, then puts ends before starts at the same time. Starts then go by
     * ascending type ordinal and ends by descending ordinal. For example, at 1000 the order is
     * Title end, Component end, Component start, Title start. A result of 0 makes the `TreeSet`
     * keep only one of the two boundaries.
     */
    public int compareBoundary(SectionBoundary boundary) {
        int result = Long.compare(getTime(), boundary.getTime());
        if (result == 0) {
            result = Integer.compare(sign(), boundary.sign());
        }
        if (result == 0) {
            result = sign() * Integer.compare(getSection().getType().ordinal(), boundary.getSection().getType().ordinal());
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s %s @ %d", getSection().getType().name(), start ? "Start" : "End", getTime());
    }
}
