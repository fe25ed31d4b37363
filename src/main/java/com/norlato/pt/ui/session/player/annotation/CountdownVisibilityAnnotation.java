/*
 * Shows or hides a countdown overlay as playback time moves through a session component. When the
 * component has both a start and an end time, those decide visibility. Otherwise the session's
 * transition type decides. The overlay is reached through the ComponentSectionRouter it owns.
 * setSession must come before any time update that uses the transition-type rule, since that rule
 * reads the stored session. A transition between components hides the view until the next time
 * update decides again.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;

public class CountdownVisibilityAnnotation extends FrameLayout implements ComponentSectionRouter.Target {

    private Session session;
    /**
     * Read from the first attribute of the CountdownVisibilityAnnotation styleable, defaulting to
     * false; when true the overlay stays shown after time passes the countdown end.
     */
    private boolean keepVisibleAfterEnd;

    /**
     * Built from code alone, so no attributes are read and keepVisibleAfterEnd stays false.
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
        keepVisibleAfterEnd = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) { }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public void setSessionComponent(SessionComponent component) { }

    @Override
    public void onTimeUpdate(SessionComponent component, long millis) {
        // Starts visible, and each failing condition below clears it.
        boolean isVisible = true;
        // A missing component or a missing countdown always hides the view.
        if(component == null || component.getCountdown() == null) {
            isVisible = false;
        } else {
            long start = component.getCountdownStart();
            long end = component.getCountdownEnd();
            // Both times must be non-negative to count as set. Example: start 5000, end 15000: at
            // 3000 the view is hidden, at 10000 shown, and at 20000 hidden unless
            // keepVisibleAfterEnd is true.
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
        // INVISIBLE rather than GONE, so the view keeps its layout space while hidden.
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onComponentStarted(SessionComponent component) { }

    @Override
    public void onComponentResumed(SessionComponent component) { }

    @Override
    public void onComponentChanged(SessionComponent component) { }

    @Override
    public void onComponentEnded(SessionComponent component) { }

    @Override
    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) {
        // Hidden on every transition; the next onTimeUpdate works out visibility again for the new
        // component.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void reset() { }

    // -- SessionAnnotation: ComponentSectionRouter routes the player's section boundaries to the
    // component callbacks above.

    private final ComponentSectionRouter router = new ComponentSectionRouter(this);

    @Override
    public ComponentSectionRouter router() { return router; }
}
