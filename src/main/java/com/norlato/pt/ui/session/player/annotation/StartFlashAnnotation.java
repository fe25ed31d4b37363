/*
 * Flashes a colored overlay for FlashGO sections of the session timeline. A start boundary colors
 * it by the component's move category, or teal for rests and moves without a cached category, and
 * shows it fully opaque. An end boundary or a pause fades it out. A seek hides it and replays the
 * sections passed over, so a flash only reappears when one of them starts it.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.norlato.api.domain.Category;
import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.utils.ColorUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.ConfigCache;

import java.util.List;

public class StartFlashAnnotation extends android.support.v7.widget.AppCompatTextView implements SessionAnnotation {
    public StartFlashAnnotation(Context context) {
        super(context);
    }

    public StartFlashAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartFlashAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Overloads View.setBackgroundColor; the call at the end with an int goes to the platform
     * method.
     */
    private void setBackgroundColor(SessionComponent component) {
        int backingColor = ContextCompat.getColor(getContext(), R.color.teal);
        if (component.getType() != SessionComponent.ComponentType.REST) {
            Move move = component.getMove();
            if (move != null) {
                Category category = ConfigCache.getInstance().getCachedValue(move.getCategory());
                if (null != category) {
                    backingColor = category.getColor();
                }
            }
        }
        // The chosen color gets the alpha from the start_flash_background_alpha integer resource,
        // whatever the color's own alpha was.
        backingColor = ColorUtils.withAlpha(backingColor, getResources().getInteger(R.integer.start_flash_background_alpha));
        this.setBackgroundColor(backingColor);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {

    }

    @Override
    public void setSession(Session session) {

    }

    @Override
    public void onSessionPlayerReleased() {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {

    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        ViewAnimations.fadeOut(this);
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUS) {
        if (event.isOfType(Section.SectionType.FlashGO) && event.isStart()) {
            // Sets alpha to 1 along with visibility so the flash appears at full strength whatever
            // an earlier fade left.
            setBackgroundColor(event.getSection().getComponent());
            setVisibility(VISIBLE);
            setAlpha(1f);
        } else if (event.isOfType(Section.SectionType.FlashGO) && event.isEnd()) {
            ViewAnimations.fadeOut(this);
        }
    }

    @Override
    public void onSessionSeek(List<Section> sectionsRewoundOver, boolean isForward, long newPositionUS) {
        // Hides the flash first so it only shows again if a replayed section starts one.
        reset();
        for (Section s : sectionsRewoundOver) {
            onSessionEvent(new SectionBoundary(s, true), newPositionUS);
        }
    }

    private void reset() {
        setVisibility(GONE);
    }
}
