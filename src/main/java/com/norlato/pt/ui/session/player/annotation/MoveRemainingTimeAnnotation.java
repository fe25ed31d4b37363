/*
 * Text view that shows a countdown or a rep counter for the current move. It is visible only after
 * a RemainingTimer or Rep start boundary and while playback is not paused. Timer and rep
 * boundaries set the text and the active flag. A RemainingTimer start also keeps its section, so
 * later PositionUpdate events count down to that section's end time. A seek clears this state and
 * replays the target sections as start boundaries.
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
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public class MoveRemainingTimeAnnotation extends AppCompatTextView implements SessionAnnotation
{
    /**
     * Set by RemainingTimer and Rep boundaries, true on start and false on end. Protected so that
     * subclasses can use it in shouldShow.
     */
    protected boolean isActive;
    protected boolean isPause;

    /**
     * The running timer section that PositionUpdate counts down to. It becomes null on that
     * section's end boundary or on a seek reset.
     */
    private Section remainingTimeSection;

    public MoveRemainingTimeAnnotation(Context context)
    {
        super(context);
    }

    public MoveRemainingTimeAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MoveRemainingTimeAnnotation(Context context, AttributeSet attrs, int defStyle)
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
        isPause = false;
        updateVisibility();
    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {
        isPause = true;
        updateVisibility();
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUs)
    {
        if (event.isOfType(Section.SectionType.ShowRemainingTimer) || event.isOfType(Section.SectionType.ShowRep) ||
                event.isOfType(Section.SectionType.Rep) || event.isOfType(Section.SectionType.RemainingTimer))
        {
            updateComponentStatus(event);
        }
        else if (event.isOfType(Section.SectionType.PositionUpdate))
        {
            updateTime(positionUs);
        }
        else if (event.isOfType(Section.SectionType.RestOverlay))
        {
            // A rest overlay changes no flags here; it only re-checks visibility.
            updateVisibility();
        }
    }

    @Override
    public void onSessionSeek(List<Section> targetSections, boolean isBackward, long positionUs)
    {
        // Reset first so that no timer or flag from before the seek survives it.
        reset();
        for (Section section : targetSections)
        {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void reset()
    {
        remainingTimeSection = null;
        isActive = false;
        updateVisibility();
    }

    private void updateComponentStatus(SectionBoundary event)
    {
        String displayText = "";
        final Section section = event.getSection();
        if (section != null && section.getType() != null)
        {
            switch (section.getType())
            {
                case RemainingTimer:
                    // Kept only while the timer runs; clearing it on the end boundary stops
                    // updateTime from overwriting the text.
                    remainingTimeSection = event.isEnd() ? null : section;
                    isActive = event.isStart();
                    // The section duration is converted from seconds to the microseconds that
                    // getDurationString expects.
                    displayText = getDurationString(section.getDuration() * 1_000_000L);
                    break;
                case ShowRemainingTimer:
                    displayText = getDurationString(section.getDuration() * 1_000_000L);
                    break;
                case Rep:
                    // A Rep boundary counts the reps before this one as completed, so rep 3 of 10
                    // is shown as 2 completed of 10. A ShowRep boundary passes the rep number
                    // itself, so it shows 3.
                    displayText = getRepsString(section.getComponent().getPrescribedReps(), section.getRep() - 1);

                    isActive = event.isStart();
                    break;
                case ShowRep:
                    displayText = getRepsString(section.getComponent().getPrescribedReps(), section.getRep());
                    break;

                case ShowPreviewTimer:
                    isActive = false;
                    break;
                default:
                    break;
            }
        }
        // The text is set even when the section is null or has no type, which clears it to empty.
        setText(displayText);

        updateVisibility();
    }

    /**
     * Remaining time is the section's end minus the current position. For example, an end of
     * 90,000,000 µs at position 65,500,000 gives 24,500,000 µs, shown as 0 minutes 24 seconds.
     */
    private void updateTime(long timer)
    {
        if (remainingTimeSection != null)
        {
            setText(getDurationString(remainingTimeSection.getEndTimeUs() - timer));
        }
    }

    private void updateVisibility()
    {
        setVisibility(shouldShow() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Integer division truncates, so 125,900,000 µs gives 2 minutes and 5 seconds.
     */
    protected String getDurationString(long microSeconds)
    {
        long minutes = microSeconds / (60 * 1000_000L);
        long seconds = (microSeconds / 1000_000L) % 60;
        return String.format(getContext().getString(R.string.session_duration_time),
                minutes, seconds);
    }

    protected String getRepsString(int prescribedReps, int completedReps)
    {
        return String.format(getContext().getString(R.string.session_reps_count), completedReps, prescribedReps);
    }

    /**
     * Subclasses can override this. The base rule is active and not paused.
     */
    protected boolean shouldShow()
    {
        return isActive && !isPause;
    }
}
