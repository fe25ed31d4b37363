/*
 * Pairs a clip with an offset in microseconds into that clip's source media. Both fields are
 * public and mutable.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.timeline.api.TimelineClip;

/**
 * Represents a location on an audio or video timeline.
 */
public class TimelinePosition {
	public TimelineClip cut;
	public long filePosition;

	public TimelinePosition(TimelineClip cut, long filePosition) {
		this.cut = cut;
		this.filePosition = filePosition;
	}

    /**
     * Points at the first moment of the clip's source range, its timestamp. The audio timeline
     * uses this when a requested time falls in a gap before the clip.
     */
    public static TimelinePosition of(TimelineClip cut) {
        return new TimelinePosition(cut, cut.getTimestamp());
    }
}
