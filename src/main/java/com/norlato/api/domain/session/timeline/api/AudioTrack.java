package com.norlato.api.domain.session.timeline.api;

/**
 * A track of audio cuts.
 */
public interface AudioTrack extends Track2 {
}
