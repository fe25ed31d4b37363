/*
 * Shows an overlay on the cast display when a feedback section starts, naming the finished
 * component and the next one over the session's background image. setSession must run before
 * feedback events, because setData reads the stored session to look up the next component.
 * onSessionEvent fills the text and fades the view in only when feedback is enabled in saved user
 * state. onSessionSeek replays section starts through onSessionEvent, and the start of any
 * component fades the overlay out.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.api.b.ImageUrls;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Feedback annotation overlay shown during session playback
 */
public final class CastFeedbackAnnotation extends FrameLayout implements SessionAnnotation
{
    private final TextView title;
    private final ImageView backgroundImage;
    private final TextView nextMove;

    /**
     * Read by setData for the next-component lookup. It stays null until setSession is called, and
     * a null argument clears it.
     */
    private Session session;

    public CastFeedbackAnnotation(Context context)
    {
        this(context, null);
    }

    public CastFeedbackAnnotation(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CastFeedbackAnnotation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The layout is inflated into this view, so the findViewById calls below resolve to its
        // children.
        inflate(getContext(), R.layout.v_cast_feedback, this);

        title = findViewById(R.id.cast_feedback_title);
        backgroundImage = findViewById(R.id.background_image);
        nextMove = findViewById(R.id.cast_feedback_next_move);
    }

    private void loadBackground(String imageUrl)
    {
        // A null or empty URL skips loading, so the view keeps whatever image it already had.
        if (!TextUtils.isEmpty(imageUrl)) {
            // The image URL is sized to the view's measured dimensions at the moment setSession
            // runs.
            String resizedImageUrl = ImageUrls
                    .imageSizeUrl(imageUrl, backgroundImage.getMeasuredWidth(), backgroundImage.getMeasuredHeight());
            Picasso.get().load(resizedImageUrl)
                    .fit()
                    .centerCrop()
                    .noFade()
                    .into(backgroundImage);
        }
    }

    @Override
    public void setSessionPlayerController(PlayerController controller)
    {

    }

    @Override
    public void setSession(Session session)
    {
        if (session != null) {
            // The plain image URL is preferred, with a fallback to the regular image URL when the
            // plain one is null or empty.
            loadBackground(!TextUtils.isEmpty(session.getPlainImageUrl()) ? session.getPlainImageUrl() : session.getImageUrl());
        }

        this.session = session;
    }

    /**
     * Sets up the cast feedback annotation with the next session component
     * @param component The component that the user will continue with after feedback
     */
    public void setData(SessionComponent component)
    {
        if (component != null) {
            title.setText(component.getName());

            // A null next component means the finished component was the last one, so the finish
            // string is shown instead of a name.
            SessionComponent nextComponent = session.getNextComponent(component);
            if (nextComponent == null) {
                nextMove.setText(R.string.session_finish);
            }
            else {
                nextMove.setText(nextComponent.getName());
            }
        }
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {
        // Any component start hides the overlay, which ends the feedback display.
        ViewAnimations.fadeOut(this);
    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {

    }

    @Override
    public void onSessionEvent(SectionBoundary boundary, long milliSeconds)
    {
        // Only the start boundary of a Feedback section opens the overlay. End boundaries and
        // other section types leave it unchanged.
        if (boundary.isOfType(Section.SectionType.Feedback) && boundary.isStart()) {
            if (UserSavedState.isFeedbackEnabled()) {
                setData(boundary.getSection().getComponent());

                announceForAccessibility(getContext().getString(R.string.accessibility_session_feedback_open));
                ViewAnimations.fadeIn(this);
            }
        }
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean shouldContinuePlaying, long milliSeconds)
    {
        // Send the feedback event to ensure we have the feedback component set
        for (Section section : sections) {
            // A feedback section is replayed only when playback will not continue, so a seek that
            // resumes play does not reopen the overlay. Other sections are replayed as starts,
            // which onSessionEvent acts on only if the boundary reports the Feedback type.
            if (section.getType() == Section.SectionType.Feedback) {
                if (!shouldContinuePlaying) {
                    onSessionEvent(new SectionBoundary(section, true), milliSeconds);
                }
            }
            else {
                onSessionEvent(new SectionBoundary(section, true), milliSeconds);
            }
        }
    }

    @Override
    public void onSessionPlayerReleased()
    {

    }
}
