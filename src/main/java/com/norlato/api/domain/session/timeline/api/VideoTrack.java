package com.norlato.api.domain.session.timeline.api;

/**
 * A track of video cuts.
 */
public interface VideoTrack extends Track2 {
}
