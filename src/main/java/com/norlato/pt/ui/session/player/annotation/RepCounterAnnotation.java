/*
 * Plays one rep tick through a RepTickPlayer each time playback enters a Rep section, if the user
 * has rep ticks enabled in UserSavedState. Every other SessionAnnotation callback does nothing, so
 * seeks, pauses and component starts never tick.
 */
package com.norlato.pt.ui.session.player.annotation;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.player.RepTickPlayer;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.UserSavedState;

import java.util.List;

/**
 * A {@link Section} with a {@link Section.SectionType#Rep} will trigger the tick of the rep counter
 */
public class RepCounterAnnotation implements SessionAnnotation {

    /**
     * One player is created with the annotation and reused for every tick.
     */
    private RepTickPlayer repCounter = new RepTickPlayer();

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long positionUs) {
        // Only start boundaries tick, so each Rep section gives one tick rather than one at each
        // edge. The saved setting is read on every event, so toggling it takes effect at the next
        // rep.
        if (boundary.isOfType(Section.SectionType.Rep) && boundary.isStart() && repCounter != null && UserSavedState.isRepTicksEnabled()) {
            repCounter.playTick();
        }
    }

    @Override
    public void onSessionSeek(final List<Section> sections, final boolean replay, final long positionUs) {
    }

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {

    }

    @Override
    public void onSessionPaused(final SessionComponent component) {

    }

    @Override
    public void onSessionPlayerReleased() {

    }

    @Override
    public void setSessionPlayerController(final PlayerController controller) { }

    @Override
    public void setSession(final Session session) { }
}
