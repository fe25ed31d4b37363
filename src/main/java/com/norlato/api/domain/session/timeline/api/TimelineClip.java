/*
 * A clip on a track: start and length, enablement, metadata, source media id and index.
 */
package com.norlato.api.domain.session.timeline.api;

import java.util.Map;

public interface TimelineClip {

  long getStart();

  long getLength();

  boolean isEnabled();

  Map<String, String> getMetadata();

  String getMediaId();

  TimelineClip copy();

  void setIndex(int i);

  int getSectionIndex();

  long getTimestamp();

}
