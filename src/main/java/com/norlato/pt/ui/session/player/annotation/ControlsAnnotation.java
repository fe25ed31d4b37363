/*
 * Play, pause, rewind and fast-forward buttons laid over the session player. Each tap logs an
 * analytics event built from the current session and then calls the player controller. Rewind and
 * fast-forward first disable the play, rewind and fast-forward buttons until the next Component or
 * RestOverlay start boundary enables them again. Player callbacks swap the play and pause buttons
 * and tint play by the current move's category. While attached, the view listens for system UI
 * changes and disables rewind and fast-forward in fullscreen.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.Category;
import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.ConfigCache;

import java.util.List;

/**
 * ControlsAnnotation provides FAB (Floating action button) for user to control the
 * player.
 *
 */
public class ControlsAnnotation extends FrameLayout
        implements View.OnSystemUiVisibilityChangeListener, SessionAnnotation {
    /**
     * Set by setSession and read by every tap handler for the analytics fields, so it must be
     * non-null before any tap while a controller is set.
     */
    private Session session;
    private PlayerController playerController;
    private FloatingActionButton playButton;
    private View pauseButton;
    private View fastForwardButton;
    private View rewindButton;

    public ControlsAnnotation(Context context) {
        super(context);
        inflateControls();
    }

    public ControlsAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateControls();
    }

    public ControlsAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateControls();
    }

    /**
     * Called from every constructor, so the child buttons exist by the time onFinishInflate looks
     * them up.
     */
    private void inflateControls() {
        inflate(getContext(), R.layout.v_session_annotation_controls, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Setup the Play button.
        playButton = findViewById(R.id.session_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController != null) {
                    // The event is sent only when a controller is present, so taps without a
                    // controller log nothing.
                    new AnalyticsManager.ViewActionEvent("Component - Play - Tapped")
                            .put("session_id", session.getId())
                            .put("session_name", session.getName())
                            .put("template_id", session.getTemplateId())
                            .put("isFitTest", session.isFitTest())
                            .put("isFreestyle", session.hasTemplateId())
                            .put("coaching_type", String.valueOf(session.getCoachingType()))
                            .send();
                    playerController.play();
                }
            }
        });

        // Setup the Pause button.
        pauseButton = findViewById(R.id.session_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerController != null) {
                    new AnalyticsManager.ViewActionEvent("Component - Pause - Tapped")
                            .put("session_id", session.getId())
                            .put("session_name", session.getName())
                            .put("template_id", session.getTemplateId())
                            .put("isFitTest", session.isFitTest())
                            .put("isFreestyle", session.hasTemplateId())
                            .put("coaching_type", String.valueOf(session.getCoachingType()))
                            .send();
                    playerController.pause();
                }
            }
        });

        rewindButton = findViewById(R.id.session_rewind);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are disabled even when no controller is set. onSessionEvent re-enables
                // them on the next Component or RestOverlay start, and a system UI change can
                // re-enable rewind and fast-forward earlier.
                playButton.setEnabled(false);
                rewindButton.setEnabled(false);
                fastForwardButton.setEnabled(false);

                if (playerController != null) {
                    new AnalyticsManager.ViewActionEvent("Component - Rewind - Tapped")
                            .put("session_id", session.getId())
                            .put("session_name", session.getName())
                            .put("template_id", session.getTemplateId())
                            .put("isFitTest", session.isFitTest())
                            .put("isFreestyle", session.hasTemplateId())
                            .put("coaching_type", String.valueOf(session.getCoachingType()))
                            .send();
                    // Passes false for continuous, whereas the fast-forward button passes true.
                    playerController.rewind(false);
                }
            }
        });

        fastForwardButton = findViewById(R.id.session_fast_forward);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same disabling as rewind; further taps are ignored until a section start
                // re-enables the buttons.
                playButton.setEnabled(false);
                rewindButton.setEnabled(false);
                fastForwardButton.setEnabled(false);

                if (playerController != null) {
                    new AnalyticsManager.ViewActionEvent("Component - Next - Tapped")
                            .put("session_id", session.getId())
                            .put("session_name", session.getName())
                            .put("template_id", session.getTemplateId())
                            .put("isFitTest", session.isFitTest())
                            .put("isFreestyle", session.hasTemplateId())
                            .put("coaching_type", String.valueOf(session.getCoachingType()))
                            .send();
                    playerController.fastForward(true);
                }
            }
        });
    }

    @Override
    public void setSessionPlayerController(PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Starts from the dark control colour. For sections other than RestOverlay it uses the colour
     * of the component's move category from ConfigCache, and a missing move or uncached category
     * keeps the default. The component is read without a null check, so non-RestOverlay sections
     * must carry one.
     */
    private void updateButtonTint(SectionBoundary section) {
        Section sectionObject = section.getSection();
        int color = ContextCompat.getColor(getContext(), R.color.opaque_dark2_control);
        if (sectionObject.getType() != Section.SectionType.RestOverlay) {
            Move move = sectionObject.getComponent().getMove();
            if (move != null) {
                Category category = ConfigCache.getInstance().getCachedValue(move.getCategory());
                if (category != null) {
                    color = category.getColor();
                }
            }
        }
        playButton.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        // Alpha is reset to 1 because the started and end-boundary paths set it to 0 when hiding
        // the play button.
        playButton.setAlpha(1);
        playButton.setVisibility(View.VISIBLE);

        pauseButton.setVisibility(View.INVISIBLE);
        playButton.setEnabled(true);

        // Focus moves to play, so keyboard or remote navigation lands on the button that resumes
        // playback.
        setButtonsFocusable(true);
        playButton.requestFocus();
    }

    @Override
    public void onSessionEvent(SectionBoundary sectionBoundary, long sessionTimeUs) {
        // Only Component and RestOverlay boundaries matter here; other section types are ignored.
        if (sectionBoundary.isOfType(Section.SectionType.Component) ||
                sectionBoundary.isOfType(Section.SectionType.RestOverlay)) {
            // A start boundary re-enables the three buttons a rewind or fast-forward tap disabled,
            // and retints play for the new section.
            if (sectionBoundary.isStart()) {
                fastForwardButton.setEnabled(true);
                rewindButton.setEnabled(true);
                playButton.setEnabled(true);
                updateButtonTint(sectionBoundary);
            } else {
                // An end boundary shows the pause button, the same state onSessionComponentStarted
                // produces.
                playButton.setAlpha(0);
                playButton.setVisibility(View.INVISIBLE);

                pauseButton.setVisibility(View.VISIBLE);

                setButtonsFocusable(false);
            }
        }
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean wasPlaying, long timeUs) {
        // Each section is replayed as a start boundary, so the buttons come back enabled and the
        // tint ends up matching the last Component or RestOverlay section in the list.
        for (Section section : sections) {
            SectionBoundary sectionBoundary = new SectionBoundary(section, true);
            onSessionEvent(sectionBoundary, timeUs);
        }
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        playButton.setAlpha(0);
        playButton.setVisibility(View.INVISIBLE);

        pauseButton.setVisibility(View.VISIBLE);

        setButtonsFocusable(false);
    }

    @Override
    public void onSessionPlayerReleased() {
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Example: a visibility value with the fullscreen flag set gives shouldShow false and
        // disables rewind and fast-forward. Clearing the flag enables them again, even after a tap
        // disabled them.
        boolean shouldShow = !WindowUtils.isFullscreenFlag(visibility);
        fastForwardButton.setEnabled(shouldShow);
        rewindButton.setEnabled(shouldShow);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered only while attached and removed on detach, so a detached view receives no
        // system UI changes.
        setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Covers play, fast-forward and rewind only; the pause button's focusability is never changed
     * here.
     */
    private void setButtonsFocusable(boolean isFocusable) {
        playButton.setFocusable(isFocusable);
        fastForwardButton.setFocusable(isFocusable);
        rewindButton.setFocusable(isFocusable);
    }
}
