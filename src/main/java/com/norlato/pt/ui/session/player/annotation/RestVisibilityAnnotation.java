/*
 * Shows its content only while the current component is not an exercise. Visibility is decided
 * each time setSessionComponent is called. No time or lifecycle callback changes it, so the view
 * keeps whatever the last setSessionComponent chose.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.ui.session.player.PlayerController;

public class RestVisibilityAnnotation extends FrameLayout implements ComponentSectionRouter.Target {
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

    @Override
    public void setSessionComponent(SessionComponent component) {
        // A null component counts as an exercise and hides the view. INVISIBLE keeps the layout
        // space. Example: an exercise component gives INVISIBLE, and any other non-null component
        // gives VISIBLE.
        int visibility = (component == null || component.isExercise()) ? View.INVISIBLE : View.VISIBLE;
        setVisibility(visibility);
    }

    @Override
    public void onTimeUpdate(SessionComponent component, long millis) { }

    @Override
    public void onComponentStarted(SessionComponent component) { }

    @Override
    public void onComponentResumed(SessionComponent component) { }

    @Override
    public void onComponentChanged(SessionComponent component) { }

    @Override
    public void onComponentEnded(SessionComponent component) { }

    @Override
    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) { }

    @Override
    public void reset() { }

    // -- SessionAnnotation: ComponentSectionRouter routes the player's section boundaries to the
    // component callbacks above.

    private final ComponentSectionRouter router = new ComponentSectionRouter(this);

    @Override
    public ComponentSectionRouter router() { return router; }
}
