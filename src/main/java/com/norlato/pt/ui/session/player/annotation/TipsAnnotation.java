/*
 * Shows the text of the current TextTip section, visible only while a tip is active and tips are
 * allowed. A TextTip start sets the text and needShow, and its end clears needShow. allowed is
 * recomputed on each component start from the tip and subtitle settings and cleared on pause.
 * Seeks reset needShow and replay the live sections as start boundaries.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.UserSavedState;

import java.util.List;

/**
 * A {@link Section} with a {@link Section.SectionType#TextTip} will trigger the view to be visible.
 */
public class TipsAnnotation extends AppCompatTextView implements SessionAnnotation {

    private boolean needShow = false;
    /**
     * False until the first component start, so no tip shows before playback begins.
     */
    private boolean allowed;

    public TipsAnnotation(final Context context) {
        super(context);
    }

    public TipsAnnotation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsAnnotation(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSessionEvent(final SectionBoundary boundary, final long positionUs) {
        if (boundary.isOfType(Section.SectionType.TextTip) && boundary.isStart()) {
            // The text is left in place after the tip ends; only visibility changes.
            setText(boundary.getSection().getText());
            needShow = true;
        } else if (boundary.isOfType(Section.SectionType.TextTip) && boundary.isEnd()) {
            needShow = false;
        }

        showIfNeededAndAllowed();
    }

    @Override
    public void onSessionSeek(final List<Section> sections, final boolean replay, final long positionUs) {
        reset();
        for (final Section section : sections) {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void reset() {
        needShow = false;
        showIfNeededAndAllowed();
    }

    @Override
    public void onSessionComponentStarted(final SessionComponent component) {
        // Runs before allowed is computed, so the isSubtitlesOn check below sees any subtitle
        // state saved from the component.
        if (component != null && !UserSavedState.isSubtitlesSetByUser()) {
            UserSavedState.setSubtitleState(component.isForceSubtitles(), false);
        }

        allowed = UserSavedState.isTextTipsEnabled() && !UserSavedState.isSubtitlesOn();

        showIfNeededAndAllowed();
    }

    @Override
    public void onSessionPaused(final SessionComponent component) {
        allowed = false;

        showIfNeededAndAllowed();
    }

    @Override
    public void onSessionPlayerReleased() {
    }

    @Override
    public void setSessionPlayerController(final PlayerController controller) { }

    @Override
    public void setSession(final Session session) { }

    private void showIfNeededAndAllowed() {
        if (allowed && needShow) {
            setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the view's layout space, so showing a tip does not move neighbouring
            // views.
            setVisibility(View.INVISIBLE);
        }
    }
}
