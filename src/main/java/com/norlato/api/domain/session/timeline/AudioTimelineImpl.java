/*
 * Keeps an audio track as a list of clips in which each clip's stored index matches its list
 * position. The constructors, `add` and the Gson deserializer all pass clips through `appendCut`,
 * which stamps that index. `addCuts` appends a batch, sorts the whole list by timeline start and
 * then renumbers. `getClipAt` walks the list in order, so its gap handling assumes clips are
 * sorted by start. `insertClip` uses the stored index to find the following clip.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.timeline.api.AudioTrack;
import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.api.a.JsonHelper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AudioTimelineImpl extends ArrayList<TimelineClip> implements AudioTrack {

    /**
     * Sends the ordinary `List.add` through `appendCut`, so clips added by callers get an index
     * too.
     */
    @Override
    public boolean add(TimelineClip timelineClip) {
        return appendCut(timelineClip);
    }

    @SuppressWarnings("unused")
    public AudioTimelineImpl() { }

    @SuppressWarnings("unused")
    public AudioTimelineImpl(Collection<? extends TimelineClip> cutCollection) {
        this();
        for (TimelineClip cut : cutCollection) {
            appendCut(cut);
        }
    }

    /**
     * The index is the size before appending, so the first clip gets 0 and the second gets 1. The
     * passed clip itself is changed.
     */
    public boolean appendCut(TimelineClip cut) {
        cut.setIndex(size());
        return super.add(cut);
    }

    public void addCuts(Collection<? extends TimelineClip> clips) {
        this.addAll(clips);
        Collections.sort(this, new Comparator<TimelineClip>() {
            @Override
            public int compare(TimelineClip lhs, TimelineClip rhs) {
                return compareClips(lhs, rhs);
            }

            public int compareClips(TimelineClip lhs, TimelineClip rhs) {
                return Long.compare(lhs.getStart(), rhs.getStart());
            }
        });
        // The sort moves clips, and bulk `addAll` does not go through `appendCut`, so indices are
        // rewritten here. For example, clips starting at 5 s and 0 s end up with index 0 for the 0
        // s clip and index 1 for the 5 s clip. Without this, `insertClip` would return the wrong
        // neighbour.
        int i = 0;
        for (TimelineClip c : this) {
            c.setIndex(i++);
        }
    }

    /**
     * Finds the next clip from the given clip's stored index, or returns null when it is the last
     * one. For example, with size 3 and index 2, 3 >= 3 gives null.
     */
    @Override
    public TimelineClip insertClip(TimelineClip cut) {
        if (cut.getSectionIndex() + 1 >= size()) {
            return null;
        } else {
            return get(cut.getSectionIndex() + 1);
        }
    }

    /**
     * Start is inclusive and end is exclusive. For a clip with start 10_000_000, length 2_000_000
     * and timestamp 500_000, position 11_000_000 gives file offset 1_500_000. A time in a gap
     * returns the next clip at its own timestamp. A time past every clip is extrapolated against
     * the last clip.
     */
    @Override
    public TimelinePosition getClipAt(long timelinePosition) {
        for (TimelineClip r : this) {
            if ((timelinePosition >= r.getStart()) && (timelinePosition < r.getStart() + r.getLength())) {
                return new TimelinePosition(r, timelinePosition - r.getStart() + r.getTimestamp());
            }
            if (r.getStart() > timelinePosition) {
                return TimelinePosition.of(r);
            }
        }
        if (isEmpty()) {
            return null;
        }
        TimelineClip r = this.get(this.size() - 1);
        return new TimelinePosition(r, timelinePosition - r.getStart() + r.getTimestamp());
    }

    /**
     * Must be called on the builder before any `AudioTimelineImpl` is parsed, such as
     * `TrackTimings.timings`.
     */
    public static void registerAdapter(GsonBuilder b) {
        b.registerTypeAdapter(AudioTimelineImpl.class, new AudioTimelineDeserializer());
    }

    private static class AudioTimelineDeserializer implements JsonDeserializer<AudioTimelineImpl> {
        @Override
        public AudioTimelineImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Parses the JSON array as `TimelineCut` items and indexes them in array order. It
            // does not sort them.
            List<TimelineCut> list = JsonHelper.listFromJson(json.toString(), TimelineCut.class);
            return new AudioTimelineImpl(list);
        }
    }
}
