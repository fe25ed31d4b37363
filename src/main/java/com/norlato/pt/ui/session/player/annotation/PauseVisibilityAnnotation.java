package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * Overlay shown when a non-exercise component is reported changed, and hidden when a component
 * starts, ends or transitions.
 */
public class PauseVisibilityAnnotation extends FrameLayout implements SessionAnnotation {

    public PauseVisibilityAnnotation(Context context) {
        super(context);
    }

    public PauseVisibilityAnnotation(Context context, AttributeSet attrs) { super(context, attrs); }

    public PauseVisibilityAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) { }

    @Override
    public void setSession(Session session) { }

    public void setSessionComponent(SessionComponent component) { }

    public void onTimeUpdate(SessionComponent component, long millis) { }

    public void onComponentStarted(SessionComponent component) {
        hideOverlay();
    }

    public void onComponentResumed(SessionComponent component) { }

    public void onComponentEnded(SessionComponent component) {
        hideOverlay();
    }

    public void onComponentChanged(SessionComponent component) {
        // A null or exercise component leaves the current visibility as it is; nothing is hidden
        // here.
        if(component != null && !component.isExercise()) {
            showOverlay();
        }
    }

    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) {
        hideOverlay();
    }

    public void reset() { }

    /**
     * Visibility goes through ViewUtils rather than setVisibility.
     */
    private void showOverlay() {
        ViewUtils.show(this);
    }

    private void hideOverlay() {
        ViewUtils.hide(this);
    }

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
