/*
 * Text view whose visibility follows the remaining-timer sections; it never sets its own text. It
 * is shown while a ShowRemainingTimer or RemainingTimer section is active, unless a rest overlay
 * is showing or playback is paused. Each flag follows the start or end of its boundary, and a seek
 * clears the flags and replays the target sections as starts.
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

import java.util.List;

public class MoveTimeLabelAnnotation extends AppCompatTextView implements SessionAnnotation
{
    /**
     * Shared by both timer types, so the end of either one clears it. For example, a
     * ShowRemainingTimer end hides the label even if a RemainingTimer is still running.
     */
    private boolean isActive;
    /**
     * Set while a RestOverlay section is active. It overrides isActive in updateVisibility.
     */
    private boolean isRest;
    private boolean isPlaybackPaused;

    public MoveTimeLabelAnnotation(Context context)
    {
        super(context);
    }

    public MoveTimeLabelAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MoveTimeLabelAnnotation(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSessionPlayerController(PlayerController controller)
    {

    }

    @Override
    public void setSession(Session session)
    {

    }

    @Override
    public void onSessionPlayerReleased()
    {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {
        isPlaybackPaused = false;
        updateVisibility();
    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {
        isPlaybackPaused = true;
        updateVisibility();
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUs)
    {
        if (event.isOfType(Section.SectionType.ShowRemainingTimer) ||
                event.isOfType(Section.SectionType.RemainingTimer))
        {
            isActive = event.isStart();
            updateVisibility();
        }
        else if (event.isOfType(Section.SectionType.RestOverlay))
        {
            isRest = event.isStart();
            updateVisibility();
        }
    }

    @Override
    public void onSessionSeek(List<Section> targetSections, boolean isBackward, long positionUs)
    {
        // Clearing before the replay means only sections present at the seek target can make the
        // label visible again.
        reset();
        for (Section section : targetSections)
        {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void reset()
    {
        isRest = false;
        isActive = false;
        updateVisibility();
    }

    private void updateVisibility()
    {
        // All three conditions must hold at once: a timer is active, playback is not paused and no
        // rest overlay is showing.
        setVisibility(isActive && !isPlaybackPaused && !isRest ? View.VISIBLE : View.INVISIBLE);
    }
}
