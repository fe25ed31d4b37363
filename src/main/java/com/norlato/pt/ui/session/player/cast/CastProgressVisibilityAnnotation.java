/*
 * Fades out when a Component section ends and fades back in on any other section boundary. All
 * other annotation callbacks are empty, so session, seek, pause and release events leave it as it
 * is. It inflates nothing itself, so what it hides is whatever the layout places inside it.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;

import java.util.List;

/**
 * Super-simple view annotation to hide session progress during the cast session
 */
public class CastProgressVisibilityAnnotation extends FrameLayout implements SessionAnnotation
{
    public CastProgressVisibilityAnnotation(Context context)
    {
        super(context);
    }

    public CastProgressVisibilityAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CastProgressVisibilityAnnotation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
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
    public void onSessionEvent(SectionBoundary boundary, long milliSeconds)
    {
        // Only the end of a Component section hides it. For example, a Feedback start after a
        // component ends fades it back in, and so does the next Component start.
        if (boundary.isOfType(Section.SectionType.Component) && boundary.isEnd()) {
            ViewAnimations.fadeOut(this);
        }
        else {
            ViewAnimations.fadeIn(this);
        }
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean shouldContinuePlaying, long milliSeconds)
    {

    }

    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {

    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {

    }

    @Override
    public void onSessionPlayerReleased()
    {

    }
}
