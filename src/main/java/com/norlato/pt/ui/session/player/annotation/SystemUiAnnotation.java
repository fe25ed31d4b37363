/*
 * Slides a view the height of the player controls between translation -controlHeight, above its
 * resting place, and 0. setSession parks it at -controlHeight. It slides in when a system UI
 * visibility change finds the navigation bar at the bottom, or when a component starts in an
 * audio-coaching session, and slides back up on every pause. Section events and seeks are ignored.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * Slides into view when the navigation bar is at the bottom or the session uses audio coaching, and slides out of
 * view when the session is paused.
 */
public class SystemUiAnnotation extends FrameLayout implements View.OnSystemUiVisibilityChangeListener, SessionAnnotation {

    private Session session;
    /**
     * Read from resources during construction; it is both the hidden offset and the distance slid.
     */
    private int controlHeight = getContext().getResources().getDimensionPixelSize(R.dimen.session_player_control_height);

    public SystemUiAnnotation(final Context context) {
        super(context);
    }

    public SystemUiAnnotation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SystemUiAnnotation(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSessionPlayerController(final PlayerController controller) { }

    @Override
    public void setSession(final Session session) {
        this.session = session;

        // Move the annotation out of view by default
        setTranslationY(-controlHeight);
    }

    @Override
    public void onSessionPlayerReleased() { }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applying the current visibility once on attach lets a bottom navigation bar slide the
        // view in without waiting for the next change.
        onSystemUiVisibilityChange(this.getSystemUiVisibility());
        this.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.setOnSystemUiVisibilityChangeListener(null);
    }

    @Override
    public void onSystemUiVisibilityChange(final int visibility) {
        // Visibility changes can only slide the view in; nothing here slides it out except a
        // pause.
        if (WindowUtils.isNavigationBarAtBottom(this)) {
            slideIn();
        }
    }

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {
        // Before setSession the session is null, so no slide happens.
        if (session != null && session.isAudioCoaching()) {
            slideIn();
        }
    }

    @Override
    public void onSessionPaused(final SessionComponent component) {
        animate()
            .translationY(-controlHeight)
            .start();
    }

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long positionUs) { }

    @Override
    public void onSessionSeek(final List<Section> sections, final boolean replay, final long positionUs) { }


    private void slideIn() {
        animate()
            .translationY(0)
            .start();
    }
}
