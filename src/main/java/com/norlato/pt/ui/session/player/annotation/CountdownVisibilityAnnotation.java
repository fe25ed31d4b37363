package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.R;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * Shows itself only while the current component's countdown should be on screen, and hides on
 * every component transition.
 */
public class CountdownVisibilityAnnotation extends FrameLayout implements SessionAnnotation {

    private Session session;
    private boolean keepVisibleAfterEnd;

    /**
     * Without attributes, keepVisibleAfterEnd stays false, so the countdown hides once its end
     * time has passed.
     */
    public CountdownVisibilityAnnotation(Context context) {
        super(context);
    }

    public CountdownVisibilityAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public CountdownVisibilityAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountdownVisibilityAnnotation, defStyleAttr, 0);
        // Index 0 of the styleable; missing means false.
        keepVisibleAfterEnd = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) { }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    public void setSessionComponent(SessionComponent component) { }

    public void onTimeUpdate(SessionComponent component, long millis) {
        boolean isVisible = true;
        // With no component or no countdown, the view is always hidden.
        if(component == null || component.getCountdown() == null) {
            isVisible = false;
        } else {
            long start = component.getCountdownStart();
            long end = component.getCountdownEnd();
            // A negative start or end counts as unset. Visibility then depends on the session's
            // transition type, so setSession must have been called first.
            if(start >= 0 && end >= 0) {
                // Start/End time have been set, so only show if between these values.
                if(millis < start || (!keepVisibleAfterEnd && millis > end))
                    isVisible = false;
            } else {
                // Start/End not set, only show if transition is FLOW
                if(session.getTransitionType() != Session.TransitionType.FLOW)
                    isVisible = false;
            }
        }
        // INVISIBLE rather than GONE keeps the view's layout space while hidden.
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public void onComponentStarted(SessionComponent component) { }

    public void onComponentResumed(SessionComponent component) { }

    public void onComponentChanged(SessionComponent component) { }

    public void onComponentEnded(SessionComponent component) { }

    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) {
        // Hidden here; the next onTimeUpdate decides visibility again.
        setVisibility(View.INVISIBLE);
    }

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
