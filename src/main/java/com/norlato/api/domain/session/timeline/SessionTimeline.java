/*
 * Holds a session timeline that Gson parses from JSON, with the duration in seconds and clip and
 * section times in microseconds, and turns it into playable tracks once initialize receives the
 * session's components. initialize adds a position-update point every 0.25 s, sorts all sections
 * and builds the event timeline from their boundaries. It also merges the audio tracks into one
 * combined track and pads audio gaps with generic filler clips of at most 15 s. The query methods
 * and track getters read what initialize prepared, and filterMedia later strips clips of removed
 * media and pads the combined audio again.
 */
package com.norlato.api.domain.session.timeline;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section.SectionType;
import com.norlato.api.domain.session.timeline.api.AudioTrack;
import com.norlato.api.domain.session.timeline.api.EventTimeline;
import com.norlato.api.domain.session.timeline.api.Timeline;
import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.api.domain.session.timeline.api.VideoTrack;
import com.norlato.core.logging.Logger;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionTimeline implements Timeline {

  @SerializedName("session_id")
  private String sessionId;

  @SerializedName("duration")
  private Double duration;

  @SerializedName("audio_timeline")
  private List<TrackTimings> audioTracks;

  @SerializedName("video_timeline")
  private VideoTimelineImpl videoTimeline;

  @SerializedName("sections")
  private List<Section> sections;

  @SerializedName("media")
  private List<SessionMedia> media;

  private EventTimelineImpl eventTimeline;

  private AudioTimelineImpl combinedAudio;

  private boolean initialized = false;

  /**
   * Identifier passed to every filler clip that fillAudioGaps creates.
   */
  public static final String GENERIC = "generic";

  private SessionTimeline() {
  }

  /**
   * Components are keyed by id, so a duplicate id keeps the last one, and a section whose id has
   * no component gets a null component.
   */
  public void initialize(List<SessionComponent> components) {
    // The flag is set only at the end, so repeat calls return here and add no second set of points
    // or fillers.
    if (initialized) {
      return;
    }

    Map<String, SessionComponent> compMap = new HashMap<>();
    for (SessionComponent sa : components) {
      compMap.put(sa.getId(), sa);
    }

    Section active = null;
    long position = 0;
    // For example, 1.0 s gives points at 0, 250000, 500000 and 750000; the duration itself is
    // excluded.
    while (position < getDuration()) {
      // A new covering Component section is looked up only after the previous one ends; if none
      // covers the position, the previous one stays active, and before any is found the id is
      // empty.
      if (active == null || position >= active.getEndTimeUs()) {
        List<Section> compSections = getSectionsOfType(position, SectionType.Component);
        if (compSections.size() > 0) {
          active = compSections.get(0);
        }
      }
      sections.add(new Section(SectionType.PositionUpdate, active == null ? "" : active.getComponentId(), position, position));
      position += 250000;
    }

    // Sorting after the additions interleaves the generated points with the parsed sections in the
    // order Section defines.
    Collections.sort(sections);

    eventTimeline = new EventTimelineImpl();
    for (Section section : sections) {
      section.setComponent(compMap.get(section.getComponentId()));
      eventTimeline.add(new SectionBoundary(section, true));
      if (!section.isPoint()) {
        eventTimeline.add(new SectionBoundary(section, false));
      }
    }

    combinedAudio = new AudioTimelineImpl();
    for (TrackTimings at : audioTracks) {
      if (at.getKey() != null && at.getKey().isAudio()) {
        List<TimelineClip> clips = at.getTimings();
        // Walks backwards so that removing by index doesn't shift clips that are not yet checked;
        // this edits the track's own list.
        for (int i = clips.size() - 1; i >= 0; i--) {
          // Drop zero-length clips
          if (clips.get(i).getLength() == 0) {
            clips.remove(i);
          }
        }
        List<TimelineClip> cuts = new ArrayList<>();
        for (TimelineClip cut : at.getTimings()) {
          // The combined track receives copies, while the per-track list keeps the original clip
          // objects.
          cuts.add(cut.copy());
        }
        combinedAudio.addCuts(cuts);

        AudioTimelineImpl fullImpl = new AudioTimelineImpl();
        fullImpl.addCuts(at.getTimings());
        filterAudioTrack(fullImpl, at.getKey());
      }
    }
    // Only the combined track and the Default track are padded.
    fillAudioGaps(combinedAudio);
    fillAudioGaps(findAudioTrack(TrackIdentifier.Default));

    if (videoTimeline != null) {
      int i = 0;
      for (TimelineClip vc : videoTimeline) {
        vc.setIndex(i++);
      }

      markVideoCuts(videoTimeline);
      for (TimelineClip video : videoTimeline) {
        Logger.log("VTL", "%s", video);
      }
    }
    for (TimelineClip audio : combinedAudio) {
      Logger.log("ATL", "%s", audio);
    }
    AudioTimelineImpl defaultTrack = findAudioTrack(TrackIdentifier.Default);
    if (defaultTrack != null) {
      for (TimelineClip clip : defaultTrack) {
        Logger.log("DTL", "%s", clip);
      }
    }
    for (Section section : sections) {
      // Leaves out the generated points, which would log a line every 0.25 s.
      if (section.getType() != SectionType.PositionUpdate) {
        Logger.log("ETL", "%20s: %10d -%10d %10d",
            section.getType().name(),
            section.getStartTimeUs(),
            section.getEndTimeUs(),
            section.getEndTimeUs() - section.getStartTimeUs());
      }
    }

    initialized = true;
  }

  private void markVideoCuts(List<TimelineClip> videoTimeline) {
    // No-op.
  }

  private void filterAudioTrack(AudioTimelineImpl fullImpl, TrackIdentifier trackKey) {
    // No-op.
  }

  /**
   * Clips are matched by media id and removed only from the combined audio and the video timeline,
   * not from the per-track audio lists. The holes they leave are then padded with generic clips,
   * and the video indexes are renumbered from 0.
   */
  public void filterMedia(List<SessionMedia> removedMedia) {
    for (SessionMedia media : removedMedia) {
      removeMediaClips(combinedAudio, media);
      removeMediaClips(videoTimeline, media);
    }

    media.removeAll(removedMedia);

    fillAudioGaps(combinedAudio);

    if (videoTimeline != null) {
      int i = 0;
      for (TimelineClip vc : videoTimeline) {
        vc.setIndex(i++);
      }
      for (TimelineClip video : videoTimeline) {
        Logger.log("VTL POSTFILTER", "%s", video);
      }
    } else {
      Logger.log("VTL POSTFILTER", "have not video cuts");
    }
    for (TimelineClip audio : combinedAudio) {
      Logger.log("ATL POSTFILTER", "%s", audio);
    }
  }

  /**
   * Matches are collected first because removing inside the for-each would throw
   * ConcurrentModificationException; clips with no media id are never removed.
   */
  private void removeMediaClips(ArrayList<TimelineClip> track, SessionMedia media) {
    List<TimelineClip> removeClips = new ArrayList<>();
    if (track != null) {
      for (TimelineClip clip : track) {
        if (clip.getMediaId() != null && clip.getMediaId().equals(media.getId())) {
          removeClips.add(clip);
        }
      }
      track.removeAll(removeClips);
    }
  }

  /**
   * Gaps are measured between neighbours in list order, so clips should be sorted by start;
   * touching or overlapping neighbours add nothing. Example: a 40 s duration with one clip at
   * 10–12 s gets fillers at 0–10, 12–27 and 27–40 s.
   */
  private void fillAudioGaps(AudioTimelineImpl track) {
    if (track == null) {
      return;
    }

    ArrayList<TimelineClip> cutsToAdd = new ArrayList<>();
    //inserting audio file only in ranges, that is not covered by any cuts
    if (!track.isEmpty() && track.get(0).getStart() != 0) {
      fillGenericClips(cutsToAdd, 0, track.get(0).getStart());
    }

    int i = 0;
    TimelineClip prevCut = null;
    for (TimelineClip cut : track) {
      if (prevCut != null) {
        long gapStart = prevCut.getStart() + prevCut.getLength();
        long gapEnd = cut.getStart();
        long gapDuration = gapEnd - gapStart;
        fillGenericClips(cutsToAdd, gapStart, gapDuration);
      }
      i++;
      prevCut = cut;
    }
    if (prevCut != null) {
      long gapStart = prevCut.getStart() + prevCut.getLength();
      long gapEnd = getDuration();
      long gapDuration = gapEnd - gapStart;
      fillGenericClips(cutsToAdd, gapStart, gapDuration);
    }
    if (track.isEmpty()) {
      fillGenericClips(cutsToAdd, 0, getDuration());
    }
    track.addCuts(cutsToAdd);
  }

  @Override
  public List<Section> getSectionsAt(long currentTime) {
    ArrayList<Section> sectionsAt = new ArrayList<>();
    for (Section section : sections) {
      if (currentTime + 2 >= section.getStartTimeUs()) {
        if (currentTime < section.getEndTimeUs() || (section.isPoint() && currentTime <= section.getStartTimeUs() + 2)) {
          sectionsAt.add(section);
        }
      }
    }
    return sectionsAt;
  }

  public List<Section> getSections() {
    // Returns the live list, not a copy.
    return sections;
  }

  @Override
  public long snapToFfwdMark(long currentTime) {
    boolean foundInSection = false;
    long markTime = Long.MAX_VALUE;
    long newTimeDelta = 1000;
    for (Section section : this.getSections()) {
      if (!section.getType().equals(SectionType.FFWDMark)) {
        continue;
      }
      long ffwdPoint = currentTime + newTimeDelta;
      if (section.getStartTimeUs() > ffwdPoint) {
        break;
      }
      if ((ffwdPoint) - section.getStartTimeUs() < Math.abs(ffwdPoint - markTime)) {
        markTime = section.getStartTimeUs();
        foundInSection = true;
      }
    }
    if (!foundInSection) {
      markTime = currentTime + newTimeDelta;
    }
    return markTime;
  }

  private List<Section> getSectionsOfType(long currentTime, SectionType type) {
    ArrayList<Section> s = new ArrayList<>();
    for (Section section : this.sections) {
      if (section.getType() == type && currentTime >= section.getStartTimeUs() && currentTime < section.getEndTimeUs()) {
        s.add(section);
      }
    }
    return s;
  }

  private void fillGenericClips(List<TimelineClip> cutsToAdd, long start, long duration) {
    // Splits a gap into back-to-back clips of at most 15 s; a zero or negative duration adds none.
    while (duration > 0) {
      TimelineClip newCut = createGenericClip(duration, start);
      cutsToAdd.add(newCut);
      duration -= newCut.getLength();
      start = newCut.getStart() + newCut.getLength();
    }
  }

  private FileTimelineCut createGenericClip(long gapDuration, long gapStart) {
    long maxClipLength = 30 * 500000; // 15 seconds in microseconds
    long genericLength = Math.min(gapDuration, maxClipLength);
    return new FileTimelineCut(GENERIC, 0, genericLength, gapStart);
  }

  @Override
  public List<SessionMedia> getMedia() {
    return media;
  }

  @Override
  public VideoTrack getVideoTimeline() {
    return videoTimeline;
  }

  @Override
  public AudioTrack getAudioTrack(TrackIdentifier trackId) {
    return findAudioTrack(trackId);
  }

  private AudioTimelineImpl findAudioTrack(TrackIdentifier key) {
    for (TrackTimings at : audioTracks) {
      // Keys are compared by identity; returns the first matching track's own clip list, or null.
      if (at.getKey() == key) {
        return at.getTimings();
      }
    }
    return null;
  }

  @Override
  public AudioTrack getCombinedAudio() {
    return combinedAudio;
  }

  @Override
  public EventTimeline getEventTimeline() {
    return eventTimeline;
  }

  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public long getDuration() {
    // Rounds to the nearest microsecond, so 12.3456789 s becomes 12345679.
    return Math.round(this.duration * 1E06);
  }


}
