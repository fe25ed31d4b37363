/*
 * Container for the player controls that slides down out of view when a component starts and
 * slides back when playback pauses. It ignores the session, the controller and section events;
 * only the started and paused callbacks move it.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

/**
 * ControlsProgressLayoutAnnotation holds the player controls
 * and reacts on player events. It controls show/hide behavior.
 */
public class ControlsProgressLayoutAnnotation extends LinearLayout implements SessionAnnotation {

    public ControlsProgressLayoutAnnotation(Context context) {
        super(context);
    }

    public ControlsProgressLayoutAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlsProgressLayoutAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        // No op -- this class does not require a player controller.
    }

    @Override
    public void setSession(Session session) {
        // No op -- this class does not require a session.
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        hideControls();
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        showControls();
    }

    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long sessionTimeUs) {

    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean wasPlaying, long timeUs) {
        // Section boundaries have no effect here, so replaying them after a seek leaves the
        // position unchanged.
        for (Section section : sections) {
            SectionBoundary sectionBoundary = new SectionBoundary(section, true);
            onSessionEvent(sectionBoundary, section.getStartTimeUs());
        }
    }

    @Override
    public void onSessionPlayerReleased() {
    }

    /**
     * Moves the layout down by exactly the control height dimension, which pushes it below its
     * resting place.
     */
    private void hideControls() {
        int translationValue = getResources().getDimensionPixelSize(R.dimen.session_player_control_height);
        if (WindowUtils.isLargeScreen(getContext())) {
            // On large screens the slide waits 100 ms before starting; elsewhere it starts at
            // once.
            animate().translationY(translationValue).setStartDelay(100).start();
        } else {
            animate().translationY(translationValue).setStartDelay(0).start();
        }
    }

    private void showControls() {
        // Returns to translationY 0 with no delay. The explicit 0 delay replaces the 100 ms delay
        // that an earlier large-screen hide may have left on the view's shared animator.
        animate().translationY(0f).setStartDelay(0).start();
    }
}
