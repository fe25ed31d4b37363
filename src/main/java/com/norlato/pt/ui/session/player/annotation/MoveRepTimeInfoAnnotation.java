/*
 * Text view that shows the prescribed target of the current non-video component: reps when the
 * prescribed reps are positive, otherwise the prescribed duration. A Component start turns it on,
 * and any RestOverlay, TextTip or FlashGO boundary turns it off. It is hidden while paused and
 * always hidden for audio-coaching sessions.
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

public class MoveRepTimeInfoAnnotation extends AppCompatTextView implements SessionAnnotation
{
    private boolean isPlaybackPaused;
    private boolean isActive;
    /**
     * updateVisibility reads this without a null check, so setSession must run before any
     * visibility update.
     */
    private Session session;

    public MoveRepTimeInfoAnnotation(Context context)
    {
        super(context);
    }

    public MoveRepTimeInfoAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MoveRepTimeInfoAnnotation(Context context, AttributeSet attrs, int defStyle)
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
        this.session = session;
    }

    @Override
    public void onSessionPlayerReleased()
    {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {
        isPlaybackPaused = false;
        showInfoText(component);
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
        // Section types not listed leave the state untouched.
        switch (event.getSection().getType())
        {
            case Component:
                if (event.isStart())
                {
                    isActive = true;
                    showInfoText(event.getSection().getComponent());
                    updateVisibility();
                }
                break;
            // Both start and end boundaries of these sections hide the text. It stays hidden until
            // the next Component start.
            case RestOverlay:
            case TextTip:
            case FlashGO:
                isActive = false;
                updateVisibility();
                break;
        }
    }

    @Override
    public void onSessionSeek(List<Section> targetSections, boolean isBackward, long positionUs)
    {
        // reset clears the text and the flag without changing visibility. Visibility is refreshed
        // only if a replayed Component start or hiding section triggers it.
        reset();
        for (Section section : targetSections)
        {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void reset()
    {
        isActive = false;
        showInfoText(null);
    }

    protected void updateVisibility()
    {
        setVisibility(isActive && !isPlaybackPaused && !session.isAudioCoaching() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reps take priority over duration. A component with neither, a video component or null gets
     * empty text.
     */
    private void showInfoText(SessionComponent component)
    {
        String infoText = "";
        if (component != null && component.getType() != SessionComponent.ComponentType.VIDEO)
        {
            if (component.getPrescribedReps() > 0)
            {
                infoText = getRepsString(component.getPrescribedReps());
            }
            else if (component.getPrescribedDuration() > 0)
            {
                infoText = getDurationString(component.getPrescribedDuration());
            }
        }
        setText(infoText);
    }

    /**
     * Takes whole seconds, so 95 gives 1 minute 35 seconds.
     */
    protected String getDurationString(long timeSeconds)
    {
        long minutes = timeSeconds / 60;
        long seconds = timeSeconds % 60;
        return String.format(getContext().getString(R.string.session_duration_time),
                minutes, seconds);
    }

    protected String getRepsString(int repsCount)
    {
        // Passes 0 as the completed count and the prescribed reps as the total, matching the
        // argument order MoveRemainingTimeAnnotation uses for the same string.
        return String.format(getContext().getString(R.string.session_reps_count), 0, repsCount);
    }
}
