/*
 * Tracks the component section now playing and turns raw player events into component callbacks on
 * its Target. A Component start boundary replaces the tracked section and fires transition, set,
 * started, changed and a first time update. An end boundary fires ended, and PositionUpdate
 * boundaries fire time updates relative to the section start. A seek or a player release clears
 * the state and resets the target; a seek then starts the first Component section ahead of the new
 * position.
 */
package com.norlato.pt.ui.session.player.annotation;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;

import java.util.List;

/**
 * Routes the SessionAnnotation contract's section boundaries, seeks and release to the component
 * callbacks of an annotation written against them. Times handed to onTimeUpdate are milliseconds
 * into the current component.
 */
final class ComponentSectionRouter {

    /**
     * An annotation with component callbacks; the contract's calls reach them through its router.
     */
    interface Target extends SessionAnnotation {

        void setSessionComponent(SessionComponent component);

        void onTimeUpdate(SessionComponent component, long millis);

        void onComponentStarted(SessionComponent component);

        void onComponentResumed(SessionComponent component);

        void onComponentChanged(SessionComponent component);

        void onComponentEnded(SessionComponent component);

        void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent);

        void reset();

        /**
         * The default methods below all delegate here, so this must return the same router on
         * every call, or componentSection is lost between events.
         */
        ComponentSectionRouter router();

        @Override
        default void onSessionEvent(SectionBoundary boundary, long positionUs) {
            router().onSessionEvent(boundary, positionUs);
        }

        @Override
        default void onSessionSeek(List<Section> upcomingSections, boolean replay, long positionUs) {
            // The replay flag is dropped; a seek always rebuilds state from the upcoming sections
            // alone.
            router().onSessionSeek(upcomingSections, positionUs);
        }

        @Override
        default void onSessionComponentStarted(SessionComponent component) {
            // A component started by the player is reported as resumed; onComponentStarted comes
            // only from a Component start boundary or a seek.
            onComponentResumed(component);
        }

        @Override
        default void onSessionPaused(SessionComponent component) { }

        @Override
        default void onSessionPlayerReleased() {
            router().release();
        }
    }

    private final Target target;
    /**
     * Null before the first Component start, after release and after a seek that finds no
     * Component section. An end boundary does not clear it, so PositionUpdates after an end still
     * report against that component.
     */
    private Section componentSection;

    ComponentSectionRouter(Target target) {
        this.target = target;
    }

    private void onSessionEvent(SectionBoundary boundary, long positionUs) {
        if (boundary.isOfType(Section.SectionType.Component)) {
            if (boundary.isStart()) {
                startComponentSection(boundary.getSection(), positionUs);
            } else if (componentSection != null) {
                target.onComponentEnded(componentSection.getComponent());
            }
        } else if (boundary.isOfType(Section.SectionType.PositionUpdate) && componentSection != null) {
            // Microseconds become milliseconds by integer division: a section starting at
            // 5,000,000 µs with the position at 7,250,600 µs gives 2,250,600 / 1000 = 2250 ms.
            target.onTimeUpdate(componentSection.getComponent(), (positionUs - componentSection.getStartTimeUs()) / 1000);
        }
    }

    private void startComponentSection(Section section, long positionUs) {
        // Read before componentSection is replaced so the transition gets (old, new); previous is
        // null for the first component and after a seek, since release cleared it.
        SessionComponent previous = componentSection != null ? componentSection.getComponent() : null;
        SessionComponent component = section.getComponent();
        componentSection = section;
        target.onComponentTransition(previous, component);
        target.setSessionComponent(component);
        target.onComponentStarted(component);
        target.onComponentChanged(component);
        // Gives the target a position at once, before any PositionUpdate arrives; at the section
        // start this is 0.
        target.onTimeUpdate(component, (positionUs - section.getStartTimeUs()) / 1000);
    }

    private void onSessionSeek(List<Section> upcomingSections, long positionUs) {
        // Clears the section and resets the target even when no Component section follows in the
        // list.
        release();
        for (Section section : upcomingSections) {
            if (section.getType() == Section.SectionType.Component) {
                startComponentSection(section, positionUs);
                // Only the first Component section in list order is started.
                break;
            }
        }
    }

    private void release() {
        componentSection = null;
        target.reset();
    }
}
