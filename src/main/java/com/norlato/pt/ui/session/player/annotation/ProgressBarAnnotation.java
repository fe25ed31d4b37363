/*
 * Fills the session annotation role with a ProgressBar that reacts to no session callbacks and
 * hides itself whenever it is attached to or detached from a window. Each SessionAnnotation method
 * is a no-op, so the bar stays hidden unless code outside these callbacks shows it.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public final class ProgressBarAnnotation extends ProgressBar implements SessionAnnotation {

    public ProgressBarAnnotation(Context context) {
        super(context);
    }

    public ProgressBarAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {
        // empty
    }

    @Override
    public void setSession(Session session) {
        // empty
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        // empty
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        // empty
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUS) {
        // empty
    }

    @Override
    public void onSessionSeek(List<Section> sectionsRewoundOver, boolean isForward, long newPositionUS) {
        // empty
    }

    @Override
    public void onSessionPlayerReleased() {
        // empty
    }

    /**
     * Hides on attach so the bar starts invisible each time it joins a window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        hide();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hide();
    }

    /**
     * Cancels any running view animation first, so it cannot change visibility or alpha after
     * this, then makes the bar invisible and fully transparent.
     */
    private void hide() {
        animate().cancel();
        setVisibility(View.INVISIBLE);
        setAlpha(0f);
    }
}
