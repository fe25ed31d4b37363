/*
 * Read-only view of a session: audio and video tracks, sections at a position, media, event
 * timeline and duration, all in microseconds; SessionTimeline implements it.
 */
package com.norlato.api.domain.session.timeline.api;

import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SessionMedia;
import com.norlato.api.domain.session.timeline.TrackIdentifier;

import java.util.List;

public interface Timeline {

  AudioTrack getAudioTrack(TrackIdentifier trackId);

  List<Section> getSectionsAt(long position);

  List<SessionMedia> getMedia();

  VideoTrack getVideoTimeline();

  AudioTrack getCombinedAudio();

  EventTimeline getEventTimeline();

  /**
   *  duration of session in microseconds
   */
  long getDuration();

  long snapToFfwdMark(long position);
}
