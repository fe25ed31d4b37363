/*
 * Shows an overlay when the changed-to component is not an exercise, and hides it when a component
 * starts, ends or hands over to the next one. onComponentChanged is the only callback that can
 * show it, and every other callback that acts hides it. So whichever of these the router delivers
 * last decides what stays on screen. Time updates and the session setters leave it alone.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.ui.session.player.PlayerController;

public class PauseVisibilityAnnotation extends FrameLayout implements ComponentSectionRouter.Target {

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

    @Override
    public void setSessionComponent(SessionComponent component) { }

    @Override
    public void onTimeUpdate(SessionComponent component, long millis) { }

    @Override
    public void onComponentStarted(SessionComponent component) {
        // Clears any overlay that onComponentChanged showed.
        hideOverlay();
    }

    @Override
    public void onComponentResumed(SessionComponent component) { }

    @Override
    public void onComponentEnded(SessionComponent component) {
        hideOverlay();
    }

    @Override
    public void onComponentChanged(SessionComponent component) {
        // A null component or an exercise component leaves the current visibility as it is rather
        // than hiding it.
        if(component != null && !component.isExercise()) {
            showOverlay();
        }
    }

    @Override
    public void onComponentTransition(SessionComponent previousComponent, SessionComponent nextComponent) {
        hideOverlay();
    }

    @Override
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

    // -- SessionAnnotation: ComponentSectionRouter routes the player's section boundaries to the
    // component callbacks above.

    private final ComponentSectionRouter router = new ComponentSectionRouter(this);

    @Override
    public ComponentSectionRouter router() { return router; }
}
