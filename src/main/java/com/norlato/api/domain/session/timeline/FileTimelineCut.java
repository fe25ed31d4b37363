/*
 * Describes a clip backed by a file path. It plays the source range from `startTimeUs` to `endUs`
 * at timeline position `insertionPoint`. All values are fixed at construction and the length is
 * precomputed. `isEnabled` is always false and `getMetadata` always null.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.timeline.api.TimelineClip;

import java.util.Locale;
import java.util.Map;

public class FileTimelineCut implements TimelineClip {

    private long startTimeUs;
    private long endUs;
    private long lengthUs;
    private long insertionPoint;
    private String file;
    private int index;

    public FileTimelineCut(String path, long startTimeUs, long endUs, long insertionPoint) {
        this.file = path;
        this.startTimeUs = startTimeUs;
        this.endUs = endUs;
        // For example, a source range from 2_000_000 to 5_000_000 µs gives a length of 3_000_000.
        this.lengthUs = endUs - startTimeUs;
        this.insertionPoint = insertionPoint;
    }

    /**
     * This is the offset within the file. `getStart` is the position on the timeline.
     * `TimelinePosition` offsets are built from this value.
     */
    @Override
    public long getTimestamp() {
        return startTimeUs;
    }

    public long getEndUs() {
        return endUs;
    }

    @Override
    public long getLength() {
        return lengthUs;
    }

    @Override
    public String getMediaId() {
        return file;
    }

    @Override
    public long getStart() {
        return insertionPoint;
    }

    @Override
    public int getSectionIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The copy does not carry the index, so it reads 0 until a timeline calls `setIndex`.
     */
    @Override
    public TimelineClip copy() {
        return new FileTimelineCut(file, startTimeUs, endUs, insertionPoint);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%3d %49s %10d-%10d,%10d @ %10d-%10d",
                getSectionIndex(), file, getTimestamp(), getEndUs(), getLength(), getStart(), getStart() + getLength());
    }
}
