/*
 * Hides the Android system bars during playback and shows them while paused, while feedback is on
 * screen or for audio-coaching sessions; updateVisibility applies that rule from the playing,
 * feedbackShowing and suppressUi flags. When a system UI visibility change happens with the
 * navigation bar not at the bottom, the time is recorded and hideUiTask is posted to hide the bars
 * once AUTO_HIDE_DELAY of uptime has passed since the latest change. All scheduling goes through
 * one main-looper Handler.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.UserSavedState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An annotation which shows and automatically hides the Android system ui when user actions warrant the UI's exposure.
 */
public final class SystemUiControllerAnnotation extends FrameLayout implements SessionAnnotation {

    /**
     * Milliseconds of uptime, the clock used by SystemClock.uptimeMillis and Handler.postAtTime.
     */
    private static final int AUTO_HIDE_DELAY = 1_000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideUiTask = new Runnable() {
        @Override
        public void run() {
            final long currentUptime = SystemClock.uptimeMillis();
            // Example: a change at uptime 5000 sets the hide time to 6000; if the task runs at
            // 5400, it is reposted for 6000 instead of hiding.
            if (currentUptime < (lastActivityMs + AUTO_HIDE_DELAY)) {
                // The timepoint when the system ui should be hidden has been pushed back by user activity. Reschedule
                // the task.
                handler.removeCallbacks(this);
                handler.postAtTime(this, lastActivityMs + AUTO_HIDE_DELAY);

            } else {
                // The hide time is recorded as the latest activity before showSystemUi, which
                // calls WindowUtils.hideSystemUi.
                lastActivityMs = currentUptime;
                showSystemUi();
            }
        }
    };
    private long lastActivityMs;

    private boolean feedbackShowing;
    private boolean playing;
    private boolean suppressUi;

    public SystemUiControllerAnnotation(Context context) {
        this(context, null);
    }

    public SystemUiControllerAnnotation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SystemUiControllerAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.setOnSystemUiVisibilityChangeListener(null);
    }

    private final View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(final int visibility) {
            Logger.log("SystemUiController", "onSystemUiVisibilityChange %s", visibility);

            // With the navigation bar at the bottom, changes are ignored and no auto-hide is
            // scheduled.
            if (!WindowUtils.isNavigationBarAtBottom(SystemUiControllerAnnotation.this)) {
                lastActivityMs = SystemClock.uptimeMillis();
                // Scheduling only in the state where updateVisibility would hide the bars keeps
                // the task from hiding them during a pause, feedback or audio coaching.
                if (playing && !feedbackShowing && !suppressUi) {
                    handler.removeCallbacks(hideUiTask);
                    handler.postAtTime(hideUiTask, lastActivityMs + AUTO_HIDE_DELAY);
                }
            }
        }
    };

    @Override
    public void setSessionPlayerController(final PlayerController controller) { }

    @Override
    public void setSession(final Session session) {
        // Audio-coaching sessions keep the bars visible throughout, since both updateVisibility
        // and the scheduling checks honour this flag.
        suppressUi = session != null && session.isAudioCoaching();
    }

    @Override
    public void onSessionPlayerReleased() {}

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {
        playing = true;
        if (!feedbackShowing && !suppressUi) {
            handler.removeCallbacks(hideUiTask);
            // Running the task directly hides the bars at once, unless a visibility change
            // happened within the last AUTO_HIDE_DELAY, in which case it reposts itself for the
            // remaining time.
            hideUiTask.run();
        }
    }

    @Override
    public void onSessionPaused(final SessionComponent component) {
        playing = false;
        updateVisibility();
    }

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long positionUs) {
        if (boundary.isOfType(Section.SectionType.RestOverlay)) {
            // Both edges of a RestOverlay section just reapply the current rule.
            updateVisibility();

        } else if (boundary.isOfType(Section.SectionType.Feedback)
            && UserSavedState.isFeedbackEnabled()) {
            // Track the lifecycle of feedback sections. The System Ui should remain visible when feedback content is
            // presented to the user for later interaction.
            feedbackShowing = boundary.isStart();
            updateVisibility();
        }
    }

    @Override
    public void onSessionSeek(final List<Section> upcomingSections, final boolean replay, final long positionUs) {
        // Feedback is cleared first, so a seek out of a feedback section does not leave the bars
        // pinned visible.
        resetFeedback();

        final List<SectionBoundary> sorted = new ArrayList<>();
        // If the seek was not a replay, then find the feedback section bounding the seek, and add it to the sorted sections
        for (Section upcomingSection: upcomingSections) {
            if(upcomingSection.getType() == Section.SectionType.Feedback){
                // On a replay, feedback sections are skipped, so feedbackShowing stays false after
                // the reset.
                if(!replay){
                    sorted.add(new SectionBoundary(upcomingSection, true));
                }
            } else{
                sorted.add(new SectionBoundary(upcomingSection, true));
            }
        }

        // Collections.sort uses SectionBoundary's natural ordering, so boundaries are replayed in
        // that order rather than in list order.
        Collections.sort(sorted);
        for (SectionBoundary boundary : sorted) {
            onSessionEvent(boundary, positionUs);
        }
    }

    /**
     * Reset the feedback state of the annotation
     */
    private void resetFeedback() {
        feedbackShowing = false;
        updateVisibility();
    }

    private void updateVisibility() {
        // Any blocking condition cancels a pending hide and shows the bars; otherwise the bars are
        // hidden immediately.
        if (feedbackShowing || !playing || suppressUi) {
            cancelHide();
        } else if (playing) {
            showSystemUi();
        }
    }

    private void cancelHide() {
        handler.removeCallbacks(hideUiTask);
        WindowUtils.showSystemUi(this);
    }

    private void showSystemUi() {
        WindowUtils.hideSystemUi(this);
    }
}
