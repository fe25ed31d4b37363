/*
 * Callback contract through which the session player drives its overlay views: it hands over the
 * session and player controller, then reports section boundaries, seeks, component starts, pauses
 * and player release.
 */
package com.norlato.pt.ui.session.player.annotation;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * A SessionAnnotation receives session playback events and annotates the workout video with them.
 */
public interface SessionAnnotation {

    void setSession(Session session);

    void onSessionEvent(SectionBoundary boundary, long positionUs);

    /**
     * Carries the sections in effect at the new position; the implementations in this package
     * rebuild their state by replaying each one as a start boundary.
     */
    void onSessionSeek(List<Section> upcomingSections, boolean replay, long positionUs);

    void onSessionComponentStarted(SessionComponent component);

    void onSessionPaused(SessionComponent component);

    void onSessionPlayerReleased();

    void setSessionPlayerController(PlayerController controller);
}
