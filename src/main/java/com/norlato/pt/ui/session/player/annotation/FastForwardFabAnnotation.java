/*
 * Floating button that skips to the next exercise while a ShowFFWD section is open and playback is
 * running. ShowFFWD boundaries set whether it is active and tint it by the component's move
 * category, while the started and paused callbacks track playback. Changes from playback callbacks
 * fade in or out; section events, seeks and taps switch visibility at once.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.api.domain.Category;
import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.ConfigCache;

import java.util.List;

/**
 * Floating action button allows to go to next exercise.
 */
public class FastForwardFabAnnotation extends FloatingActionButton implements SessionAnnotation {
    private PlayerController playerController;
    /**
     * True between a ShowFFWD start boundary and its end boundary; a tap or a seek also clears it.
     */
    private boolean isActive = false;
    /**
     * Starts false, so an active section shows the button before any playback callback arrives.
     */
    private boolean isPlaybackPaused;

    public FastForwardFabAnnotation(Context context) {
        super(context);
    }

    public FastForwardFabAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FastForwardFabAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController != null) {
                    // Hides right away after requesting the skip, without waiting for the ShowFFWD
                    // end boundary.
                    playerController.fastForward(true);
                    isActive = false;
                    updateVisibility(false);
                }
            }
        });
    }

    private void setBackgroundColor(SessionComponent component) {
        int color = ContextCompat.getColor(getContext(), R.color.opaque_dark2_control);
        // REST components keep the dark default; others take their move's category colour when the
        // move and its cached category both exist.
        if (component.getType() != SessionComponent.ComponentType.REST) {
            Move move = component.getMove();
            if (move != null) {
                Category category = ConfigCache.getInstance().getCachedValue(move.getCategory());
                if (category != null) {
                    color = category.getColor();
                }
            }
        }
        setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void setSession(Session session) {
    }

    @Override
    public void onSessionPlayerReleased() {
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        isPlaybackPaused = false;
        updateVisibility(true);
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        isPlaybackPaused = true;
        updateVisibility(true);
    }


    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long sessionTimeUs) {
        if (sectionBoundary.isOfType(Section.SectionType.ShowFFWD) && sectionBoundary.isStart()) {
            setBackgroundColor(sectionBoundary.getSection().getComponent());
            isActive = true;
            updateVisibility(false);
            // Raised above its siblings, so it is drawn on top of them.
            bringToFront();
        } else if (sectionBoundary.isOfType(Section.SectionType.ShowFFWD) && sectionBoundary.isEnd()) {
            isActive = false;
            updateVisibility(false);
        }
    }

    private void updateVisibility(boolean checkPauseVisibility) {
        boolean isVisible = isActive && !isPlaybackPaused;

        // Fades in when visible. Otherwise it fades alpha to 0 and sets GONE only once the fade
        // ends.
        if (checkPauseVisibility) {
            if (isVisible) {
                ViewAnimations.fadeIn(this);
            } else {
                animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                });
            }
        } else {
            // Cancels any running fade, so its end action cannot later hide a button made visible
            // here; then it sets visibility and alpha together.
            animate().cancel();
            setVisibility(isVisible ? VISIBLE : GONE);
            setAlpha(isVisible ? 1f : 0f);
        }
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean wasPlaying, long timeUs) {
        // Clearing first hides the button when the seek lands outside every ShowFFWD section; a
        // ShowFFWD section in the list makes it active again.
        reset();
        for (Section section : sections) {
            onSessionEvent(new SectionBoundary(section, true), timeUs);
        }
    }

    private void reset() {
        isActive = false;
        updateVisibility(false);
    }
}
