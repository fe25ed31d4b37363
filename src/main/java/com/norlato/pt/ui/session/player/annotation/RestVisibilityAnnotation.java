package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * Visibility changes only in setSessionComponent; every other callback leaves it alone.
 */
public class RestVisibilityAnnotation extends FrameLayout implements SessionAnnotation {
    public RestVisibilityAnnotation(Context context) {
        super(context);
    }

    public RestVisibilityAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestVisibilityAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) { }

    @Override
    public void setSession(Session session) { }

    public void setSessionComponent(SessionComponent component) {
        // A null component is treated like an exercise. INVISIBLE keeps the layout space, so
        // surrounding views do not shift between exercise and rest.
        int visibility = (component == null || component.isExercise()) ? View.INVISIBLE : View.VISIBLE;
        setVisibility(visibility);
    }

    public void onTimeUpdate(SessionComponent component, long millis) { }

    public void onComponentStarted(SessionComponent component) { }

    public void onComponentResumed(SessionComponent component) { }

    public void onComponentChanged(SessionComponent component) { }

    public void onComponentEnded(SessionComponent component) { }

    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) { }

    public void reset() { }

    // -- SessionAnnotation: the player's section boundaries are routed to the component callbacks
    // above. Times handed to onTimeUpdate are milliseconds into the current component.

    private Section componentSection;

    @Override
    public void onSessionEvent(SectionBoundary boundary, long positionUs) {
        if (boundary.isOfType(Section.SectionType.Component)) {
            if (boundary.isStart()) {
                startComponentSection(boundary.getSection(), positionUs);
            } else if (componentSection != null) {
                onComponentEnded(componentSection.getComponent());
            }
        } else if (boundary.isOfType(Section.SectionType.PositionUpdate) && componentSection != null) {
            onTimeUpdate(componentSection.getComponent(), (positionUs - componentSection.getStartTimeUs()) / 1000);
        }
    }

    private void startComponentSection(Section section, long positionUs) {
        SessionComponent previous = componentSection != null ? componentSection.getComponent() : null;
        SessionComponent component = section.getComponent();
        componentSection = section;
        onComponentTransition(previous, component);
        setSessionComponent(component);
        onComponentStarted(component);
        onComponentChanged(component);
        onTimeUpdate(component, (positionUs - section.getStartTimeUs()) / 1000);
    }

    @Override
    public void onSessionSeek(List<Section> upcomingSections, boolean replay, long positionUs) {
        componentSection = null;
        reset();
        for (Section section : upcomingSections) {
            if (section.getType() == Section.SectionType.Component) {
                startComponentSection(section, positionUs);
            }
        }
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        onComponentResumed(component);
    }

    @Override
    public void onSessionPaused(SessionComponent component) { }

    @Override
    public void onSessionPlayerReleased() {
        componentSection = null;
        reset();
    }
}
