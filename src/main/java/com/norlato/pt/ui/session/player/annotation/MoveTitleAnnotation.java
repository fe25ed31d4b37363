/*
 * Text view that shows either the move title or an alternate text taken from rest overlays and
 * text tips. A Title start stores the move title and selects it. Both RestOverlay boundaries show
 * the overlay's text. A TextTip start stores its text but hides the view, and a TextTip end shows
 * the move title again. FlashGO hides the view until its end, and pause hides it regardless of the
 * other flags.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.pt.ui.session.player.PlayerController;

import java.util.List;

public class MoveTitleAnnotation extends AppCompatTextView implements SessionAnnotation
{
    private boolean isPlaybackPaused;

    protected boolean isActive;
    /**
     * Chooses between moveTitle and alternateTitle in updateTitle.
     */
    protected boolean isUseMoveTitle;

    private String alternateTitle;
    private String moveTitle;

    public MoveTitleAnnotation(Context context)
    {
        super(context);
    }

    public MoveTitleAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MoveTitleAnnotation(Context context, AttributeSet attrs, int defStyle)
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
        // Resuming re-applies the current title choice and visibility, which undoes the hiding
        // done by onSessionPaused.
        updateTitle();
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
        switch (event.getSection().getType())
        {
            case RestOverlay:
                // RestOverlay is handled the same way on start and end: the view is shown with the
                // section's text.
                isActive = true;
                isUseMoveTitle = false;
                alternateTitle = event.getSection().getText();
                updateTitle();
                break;
            case TextTip:
                // On start the view is hidden and the tip text is stored; on end it is shown with
                // the move title.
                isActive = isUseMoveTitle = event.isEnd();
                if (event.isStart())
                {
                    alternateTitle = event.getSection().getText();
                }
                updateTitle();
                break;
            case Title:
                if (event.isStart())
                {
                    isActive = true;
                    isUseMoveTitle = true;
                    moveTitle = event.getSection().getText();
                    updateTitle();
                }
                break;
            case FlashGO:
                // Hidden during FlashGO and visible again after its end. The text is not changed.
                isActive = event.isEnd();
                updateVisibility();
                break;
        }
    }

    @Override
    public void onSessionSeek(List<Section> targetSections, boolean isBackward, long positionUs)
    {
        // reset clears only isActive. The stored titles and isUseMoveTitle carry over from before
        // the seek.
        reset();
        for (Section section : targetSections)
        {
            onSessionEvent(new SectionBoundary(section, true), positionUs);
        }
    }

    private void reset()
    {
        isActive = false;
        updateVisibility();
    }

    private void updateTitle()
    {
        String title = isUseMoveTitle ? moveTitle : alternateTitle;
        // A null or empty choice leaves the previous text showing.
        if (!TextUtils.isEmpty(title))
        {
            setText(title);
        }
        updateVisibility();
    }

    protected void updateVisibility()
    {
        setVisibility(isActive && !isPlaybackPaused ? View.VISIBLE : View.INVISIBLE);
    }
}
