/*
 * Describes a clip parsed from JSON. Its source range and timeline insertion point are stored as
 * seconds in doubles. Each getter converts its value to microseconds with `Math.round` on first
 * use and caches the result. The owning timeline assigns the index. `isEnabled` reports the `duck`
 * flag and `getMetadata` returns the subtitles map.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class TimelineCut implements TimelineClip, Serializable {
    private double start_time;
    private double end_time;
    private double insert;
    private String tag;
    @SerializedName("subtitles")
    private Map<String, String> subtitles;
    @SerializedName("media_id")
    private String mediaId;

    private long start_byte;
    private long end_byte;
    @SuppressWarnings("unused")
    @SerializedName("duck")
    private boolean duck;

    /**
     * These stay null until the matching getter first runs. For example, a `start_time` of
     * 1.2345675 s is cached as 1234568 µs.
     */
    private Long startTimeUs;
    private Long endTimeUs;
    private Long insertUs;
    private int index;

    private TimelineCut() {
    }

    /**
     * Used by `copy`. The cached microsecond values and the index are not passed, so a copy
     * recomputes them and starts with index 0. The subtitles map reference is shared with the
     * copy.
     */
    private TimelineCut(double start_time, double end_time, double insert, String tag, String mediaId, boolean duck, Map<String, String> subtitles) {
        this.start_time = start_time;
        this.end_time = end_time;
        this.insert = insert;
        this.tag = tag;
        this.mediaId = mediaId;
        this.duck = duck;
        this.subtitles = subtitles;
    }

    @Override
    public long getTimestamp() {
        if (startTimeUs == null) {
            startTimeUs = Math.round(start_time * 1E6);
        }
        return startTimeUs;
    }

    public long getEndTimeUs() {
        if (endTimeUs == null) {
            endTimeUs = Math.round(end_time * 1E6);
        }
        return endTimeUs;
    }

    @Override
    public long getLength() {
        // For example, a `start_time` of 1.5 s and an `end_time` of 4.0 s give 2_500_000 µs.
        return getEndTimeUs() - getTimestamp();
    }

    @Override
    public String getMediaId() {
        return mediaId;
    }

    @Override
    public long getStart() {
        // `insert` is the clip's place on the timeline, separate from the source offset returned
        // by `getTimestamp`.
        if (insertUs == null) {
            insertUs = Math.round(insert  * 1E6);
        }
        return insertUs;
    }

    @Override
    public int getSectionIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public TimelineClip copy() {
        return new TimelineCut(start_time, end_time, insert, tag, mediaId, duck, subtitles);
    }

    @Override
    public boolean isEnabled() {
        return duck;
    }

    @Override
    public Map<String, String> getMetadata() {
        return subtitles;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%3d %49s %10d-%10d,%10d @ %10d-%10d",
                getSectionIndex(), mediaId, getTimestamp(), getEndTimeUs(), getLength(), getStart(), getStart() + getLength());
    }
}
