/*
 * Keeps a video track as a list of clips indexed by position, with the same `appendCut` and
 * `insertClip` scheme as the audio track. `getClipAt` matches with a 2 µs forward tolerance and
 * has no gap handling. A time outside every clip falls back to the last clip.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.api.domain.session.timeline.api.VideoTrack;
import com.norlato.api.a.JsonHelper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Timeline consists of an ordered collection of clips to define a Video timeline
 */
public class VideoTimelineImpl extends ArrayList<TimelineClip> implements VideoTrack {

    private static long DEAD_ZONE_COMPRESSION_WINDOW = 40 * 1000L;
    private static long ZONE_INCREMENT = 10;

    private ArrayList<Integer> componentStarts;
    private long durationUs = -1L;

    @Override
    public boolean add(TimelineClip record) {
        return appendCut(record);
    }

    @SuppressWarnings("unused")
    public VideoTimelineImpl() { }

    @SuppressWarnings("unused")
    public VideoTimelineImpl(Collection<? extends TimelineClip> cuts) {
        this();
        for (TimelineClip clip : cuts) {
            appendCut(clip);
        }
    }

    /**
     * Sets the index to the current size before appending, so stored indices match list positions
     * as long as clips are only appended.
     */
    public boolean appendCut(TimelineClip cutEntity) {
        cutEntity.setIndex(size());
        return super.add(cutEntity);
    }

    @Override
    public TimelineClip insertClip(TimelineClip cut) {
        // With size 3 and index 2, 3 >= 3 gives null, so the last clip has no successor.
        if (cut.getSectionIndex() + 1 >= size()) {
            return null;
        } else {
            return get(cut.getSectionIndex() + 1);
        }
    }

    @Override
    public TimelinePosition getClipAt(long timelinePosition) {
        // timelinePosition is in microseconds
        for (TimelineClip r : this) {
            // The +2 shifts the test forward 2 µs. For a clip with start 1_000_000 and length
            // 500_000, position 999_998 matches and gives offset `timestamp - 2`. Position
            // 1_499_998 does not match, since 1_500_000 < 1_500_000 is false.
            if ((timelinePosition + 2 >= r.getStart()) && (timelinePosition + 2 < r.getStart() + r.getLength())) {
                return new TimelinePosition(r, timelinePosition - r.getStart() + r.getTimestamp());
            }
        }
        if (this.isEmpty()) {
            return null;
        }
        // Any unmatched time, including one before the first clip or in a gap, is measured against
        // the last clip. This can give a negative or out-of-range offset.
        TimelineClip r = this.get(this.size() - 1);
        return new TimelinePosition(r, timelinePosition - r.getStart() + r.getTimestamp());
    }

    public static void registerAdapter(GsonBuilder b) {
        b.registerTypeAdapter(VideoTimelineImpl.class, new VideoTimelineDeserializer());
    }

    private static class VideoTimelineDeserializer implements JsonDeserializer<VideoTimelineImpl> {
        @Override
        public VideoTimelineImpl deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Parses the JSON array as `TimelineCut` items and indexes them in array order.
            List<TimelineCut> list = JsonHelper.listFromJson(json.toString(), TimelineCut.class);
            return new VideoTimelineImpl(list);
        }
    }
}
