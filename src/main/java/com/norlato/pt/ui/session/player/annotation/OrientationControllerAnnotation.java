/*
 * A container that tracks the system window insets by animating its own bounds, and takes no part
 * in session playback. On attach it asks WindowUtils to fit the view to the window. Each
 * fitSystemWindows call copies the insets and posts an animation of the view's bounds toward them,
 * then lets the framework apply its default handling. Every SessionAnnotation callback has an
 * empty body.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public final class OrientationControllerAnnotation extends FrameLayout implements SessionAnnotation {

    public OrientationControllerAnnotation(Context context) {
        super(context);
    }

    public OrientationControllerAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationControllerAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ----------------------------------------------------------------------
    // -- Lifetime methods
    // ----------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowUtils.fitViewToWindow(this);
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The posted task runs later, so it gets its own copy of the insets as they were received.
        final Rect newInsets = new Rect(insets);
        // Whether the view had already been laid out is captured now, before the posted task runs,
        // and handed to animateViewBounds.
        final boolean isDrawn = isLaidOut();
        // Posting defers the bounds animation until after the current inset dispatch finishes.
        post(() -> WindowUtils.animateViewBounds(this, newInsets, isDrawn));
        return super.fitSystemWindows(insets);
    }

    // ----------------------------------------------------------------------
    // -- SessionAnnotation
    // ----------------------------------------------------------------------

    @Override
    public void setSessionPlayerController(PlayerController controller) {

    }

    /**
     * Session, controller and timeline callbacks leave this view unchanged.
     */
    @Override
    public void setSession(Session session) {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {

    }

    @Override
    public void onSessionPaused(SessionComponent component) {

    }

    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long millis) {

    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean scheduled, long newPosition) {

    }

    @Override
    public void onSessionPlayerReleased() {

    }

}
