/*
 * Shows a full-screen feedback overlay when playback reaches the start of a Feedback section,
 * where the user records a difficulty and an achieved reps or seconds value for the current
 * component. onSessionEvent pauses the controller, fills the views through showComponent and fades
 * the overlay in, and the next button is re-enabled only when that fade ends or is cancelled. Each
 * wheel or difficulty change is written straight into the shared SessionComponent by
 * applyFeedbackInput, so the component already holds the user's input before any button is tapped.
 * Next completes the component and then either resumes play or asks the controller to finish the
 * session, while replay rewinds and hides the overlay.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.b.ImageUrls;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.core.ui.WindowUtils;
import com.norlato.core.utils.ContextUtils;
import com.norlato.player.Action;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToWheelView;
import com.norlato.pt.ui.session.player.FeedbackHardnessView;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.session.player.TimeValueAdapter;
import com.norlato.state.ProgramManager;
import com.norlato.state.SessionManager;
import com.norlato.state.UserSavedState;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Objects;

public final class FeedbackAnnotation extends RelativeLayout implements SessionAnnotation
{
    /**
     * Supplied through setSessionPlayerController. The music and replay handlers do nothing while
     * it is null, and next skips its play or finish step.
     */
    private PlayerController controller;
    // Views
    private TextView titleView;
    private TextView questionView;
    private NorlaToWheelView picker;
    private FeedbackHardnessView hardnessView;
    private ImageView backgroundImage;
    private Button nextButton;
    // State
    private Session session;
    /**
     * The component whose feedback is being edited. showComponent rebuilds the views only when a
     * different component arrives, compared with Objects.equals.
     */
    private SessionComponent component;
    /**
     * Maps wheel positions to reps or seconds for the current component. It is created in
     * showComponent, so it is null until a non-null component has been shown.
     */
    private TimeValueAdapter adapter;

    public FeedbackAnnotation(Context context)
    {
        super(context);
        inflateLayout();
    }

    public FeedbackAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout();
    }

    public FeedbackAnnotation(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    private void inflateLayout()
    {
        // Inflates the layout's children into this view. The child references are looked up later,
        // in onFinishInflate.
        inflate(getContext(), R.layout.v_feedback, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        titleView = findViewById(R.id.title);
        questionView = findViewById(R.id.question);
        picker = findViewById(R.id.picker);
        hardnessView = findViewById(R.id.hardness);
        backgroundImage = findViewById(R.id.background_image);

        // Logs the tap and hands music selection to the controller. Nothing happens until session,
        // component and controller are all set.
        findViewById(R.id.session_music_button).setOnClickListener(view ->
        {
            if (session == null || component == null || controller == null)
            {
                return;
            }

            new AnalyticsManager.ViewActionEvent("Component Feedback - Music - Tapped")
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName())
                    .put("template_id", session.getTemplateId())
                    .put("isFitTest", session.isFitTest())
                    .put("isFreestyle", session.hasTemplateId())
                    .put("coaching_type", String.valueOf(session.getCoachingType()))
                    .send();
            controller.onAction(Action.CHOOSE_MUSIC);
        });
        ((ImageButton) findViewById(R.id.replay)).setOnClickListener(view ->
        {
            if (session == null || component == null || controller == null)
            {
                return;
            }

            new AnalyticsManager.ViewActionEvent("Component Feedback - Replay - Tapped")
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName())
                    .put("template_id", session.getTemplateId())
                    .put("isFitTest", session.isFitTest())
                    .put("isFreestyle", session.hasTemplateId())
                    .put("coaching_type", String.valueOf(session.getCoachingType()))
                    .send();
            // Stores the current wheel and difficulty choices on the component before rewinding.
            // Next is disabled here and is re-enabled only by showOverlay's fade listener when the
            // overlay opens again.
            applyFeedbackInput();
            nextButton.setEnabled(false);

            controller.rewind(true);
            hideOverlay();
        });
        // Each difficulty pick is written to the component at once and then logged with the chosen
        // level. Picks made before a session and component are set are ignored.
        hardnessView.setOnHardnessSelectedListener(hardness ->
        {
            if (session == null || component == null)
            {
                return;
            }

            applyFeedbackInput();
            new AnalyticsManager.ViewActionEvent("Component Feedback - Difficulty - Selected")
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName())
                    .put("choice", String.valueOf(hardness))
                    .put("template_id", session.getTemplateId())
                    .put("isFitTest", session.isFitTest())
                    .put("isFreestyle", session.hasTemplateId())
                    .put("coaching_type", String.valueOf(session.getCoachingType()))
                    .send();
        });
        // Each wheel change is written to the component at once. The logged choice is the raw
        // adapter value, taken before applyFeedbackInput rounds a duration down to 5s.
        picker.addChangingListener((wheel, oldPosition, position) ->
        {
            if (session == null || component == null)
            {
                return;
            }

            applyFeedbackInput();
            new AnalyticsManager.ViewActionEvent("Component Feedback - Amount - Selected")
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName())
                    .put("choice", String.valueOf(adapter.valueAt(position)))
                    .put("template_id", session.getTemplateId())
                    .put("isFitTest", session.isFitTest())
                    .put("isFreestyle", session.hasTemplateId())
                    .put("coaching_type", String.valueOf(session.getCoachingType()))
                    .send();
        });
        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(view ->
        {
            if (session != null && component != null)
            {
                // Disabled first so that a second tap during the transition cannot complete the
                // component again. Only showOverlay turns it back on.
                nextButton.setEnabled(false);
                // Applied before completeComponent so that it, and the Move Feedback event built
                // just after it, read the final result and difficulty.
                applyFeedbackInput();

                SessionManager.getInstance().completeComponent(component, session);
                new AnalyticsManager.EventBuilder("Move Feedback")
                        .put("result", String.valueOf(component.getProgressPercent()))
                        .put("difficulty", String.valueOf(component.getDifficulty()))
                        .put("template_id", session.getTemplateId())
                        .put("isFitTest", session.isFitTest())
                        .put("isFreestyle", session.hasTemplateId())
                        .put("coaching_type", String.valueOf(session.getCoachingType()))
                        .send();
                new AnalyticsManager.ViewActionEvent("Component - Finished")
                        .put("session_id", session.getId())
                        .put("session_name", session.getName())
                        .put("template_id", session.getTemplateId())
                        .put("isFitTest", session.isFitTest())
                        .put("isFreestyle", session.hasTemplateId())
                        .put("coaching_type", String.valueOf(session.getCoachingType()))
                        .put("component_id", component.getId())
                        .put("move_id", component.getMove().getId())
                        .put("move_name", component.getMove().getName())
                        .send();
                AnalyticsManager.getInstance().track("Finished Component", session.buildComponentAnalyticsParams(ProgramManager.getInstance().getProgram(), component));
            }

            // Runs even when component is null. hasNextComponent decides between resuming playback
            // and fading the overlay out, or handing FINISH_SESSION to the controller, which
            // leaves the overlay up.
            if (session != null && controller != null)
            {
                if (session.hasNextComponent(component))
                {
                    controller.play();
                    hideOverlay();
                }
                else
                {
                    controller.onAction(Action.FINISH_SESSION);
                }
            }
        });
    }

    /**
     * Copies both inputs onto the component. Difficulty goes through hardnessToValue. The wheel
     * value is stored as reps for reverse-feedback or REPS components, and otherwise as a duration
     * rounded down to a multiple of 5: 37 becomes 35 and 4 becomes 0. adapter is always set
     * whenever component is non-null, because showComponent assigns both together.
     */
    private void applyFeedbackInput()
    {
        if (component == null)
        {
            return;
        }

        component.setDifficulty(hardnessToValue(hardnessView.getHardness()));

        int value = adapter.valueAt(picker.getCurrentItem());
        // Reverse-feedback components store reps here even when their feedback type is not REPS.
        if (component.isReverseFeedback() || component.getFeedbackType() == SessionComponent.FeedbackType.REPS)
        {
            component.setResultReps(value);
        }
        else
        {
            // Round down to 5s
            value -= value % 5;
            component.setResultDuration(value);
        }
    }

    /**
     * Fades the overlay in, animates the navigation bar to black and logs that the overlay was
     * presented. Next stays disabled until the fade finishes; cancelling the fade also re-enables
     * it.
     */
    private void showOverlay()
    {
        ViewAnimations.fadeInWithListener(this, new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (nextButton != null)
                {
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                if (nextButton != null)
                {
                    nextButton.setEnabled(true);
                }
            }
        });
        ViewAnimations.animateNavigationBarColor(ContextUtils.unwrapActivity(getContext()), ContextCompat.getColor(getContext(), R.color.black), 100);
        trackPresented();
    }

    /**
     * Adds the session fields and the component fields only for whichever of the two is set, so
     * the event is still sent when neither is set.
     */
    private void trackPresented()
    {
        // Tracking
        AnalyticsManager.ViewActionEvent event = new AnalyticsManager.ViewActionEvent("Component Feedback - Presented");
        if (session != null)
        {
            event.put("session_id", session.getId())
                    .put("session_name", session.getName())
                    .put("isFitTest", session.isFitTest())
                    .put("isFreestyle", session.hasTemplateId())
                    .put("template_id", session.getTemplateId())
                    .put("coaching_type", String.valueOf(session.getCoachingType()));
        }
        if (component != null)
        {
            event.put("component_id", component.getId())
                    .put("move_id", component.getMove().getId())
                    .put("move_name", component.getMove().getName());
        }
        event.send();
    }

    /**
     * Reverses showOverlay by fading out and returning the navigation bar to dark1. It does not
     * change next; callers disable it themselves.
     */
    private void hideOverlay()
    {
        ViewAnimations.fadeOut(this);
        ViewAnimations.animateNavigationBarColor(ContextUtils.unwrapActivity(getContext()), ContextCompat.getColor(getContext(), R.color.dark1), 100);
    }

    /**
     * Null or empty URLs load nothing. The size passed to ImageUrls is the view's current measured
     * size, so it depends on layout having already run.
     */
    private void loadBackgroundImage(String imageUrl)
    {
        if (!TextUtils.isEmpty(imageUrl))
        {
            String url = ImageUrls.imageSizeUrl(imageUrl, backgroundImage.getMeasuredWidth(), backgroundImage.getMeasuredHeight());
            Picasso.get().load(url).fit().centerCrop().noFade().into(backgroundImage);
        }
    }

    // Session Annotation

    @Override
    public void setSession(Session session)
    {
        this.session = session;
        if (session != null)
        {
            // Prefers the plain image URL and falls back to the regular one when the plain one is
            // empty.
            loadBackgroundImage(!TextUtils.isEmpty(session.getPlainImageUrl()) ? session.getPlainImageUrl() : session.getImageUrl());
        }
    }

    /**
     * Refreshes the views only when the component changes, so reopening feedback for the same
     * component leaves the wheel where the user left it. The next button label is updated on every
     * call.
     */
    public void showComponent(SessionComponent component, SessionComponent nextComponent)
    {
        if (!Objects.equals(this.component, component))
        {
            this.component = component;

            if (component != null)
            {
                titleView.setText(component.getName());
                questionView.setText(component.getFeedbackType() == SessionComponent.FeedbackType.REPS ?
                        R.string.session_how_many_reps_did_you_complete :
                        R.string.session_how_long_did_you_keep_up);
                // A null or unrecognised stored difficulty is shown as NORMAL.
                hardnessView.setHardness(valueToHardness(component.getDifficulty()));

                adapter = new TimeValueAdapter(getContext(), component);
                picker.setAdapter(adapter);

                // Preselects the earlier result, taken as reps or duration by feedback type. It
                // falls back to the feedback default, and then to the first item when the adapter
                // has no entry for the value. For example, a stored duration the adapter does not
                // list selects index 0.
                Integer result = component.getFeedbackType() == SessionComponent.FeedbackType.REPS ?
                        component.getResultReps() :
                        component.getResultDuration();
                if (result == null)
                {
                    // Fall back to the component's default value
                    result = component.getFeedbackDefault();
                }
                int itemIndex = adapter.indexOf(result);
                if (itemIndex == -1)
                {
                    // Use first item if we can't find the value
                    itemIndex = 0;
                }
                picker.setSelectedItem(itemIndex);
            }
        }

        if (nextButton != null)
        {
            if (nextComponent != null)
            {
                // session_continue is a format string that gets the next component's name. With no
                // next component, the label shows the finish text instead.
                nextButton.setText(String.format(getContext().getString(R.string.session_continue), nextComponent.getName()));
            }
            else
            {
                nextButton.setText(R.string.session_finish);
            }
        }
    }

    @Override
    public void setSessionPlayerController(PlayerController controller)
    {
        this.controller = controller;
    }

    /**
     * Sets the difficulty scale stored on the component: BRUTAL is 1, NORMAL is 5 and EASY is 10.
     * Any other level also gives 5.
     */
    private static int hardnessToValue(FeedbackHardnessView.Hardness hardness)
    {
        switch (hardness)
        {
            case NORMAL:
                return 5;

            case EASY:
                return 10;

            case BRUTAL:
                return 1;

            default:
                return 5;
        }
    }

    /**
     * The inverse of hardnessToValue. 1, 5 and 10 map back to their levels. Null or any other
     * number gives NORMAL, so a stored 3 is shown as NORMAL and saved back as 5 on the next apply.
     */
    private FeedbackHardnessView.Hardness valueToHardness(Integer difficultyValue)
    {
        if (difficultyValue == null)
        {
            return FeedbackHardnessView.Hardness.NORMAL;
        }

        switch (difficultyValue)
        {
            case 1:
                return FeedbackHardnessView.Hardness.BRUTAL;

            case 5:
                return FeedbackHardnessView.Hardness.NORMAL;

            case 10:
                return FeedbackHardnessView.Hardness.EASY;

            default:
                return FeedbackHardnessView.Hardness.NORMAL;
        }
    }

    @Override
    public void onSessionPlayerReleased()
    {

    }

    /**
     * The start of a new component hides the overlay and disables next. Next is therefore usable
     * only from the end of showOverlay's fade until this hide or a button press.
     */
    @Override
    public void onSessionComponentStarted(SessionComponent component)
    {
        nextButton.setEnabled(false);
        hideOverlay();
    }

    @Override
    public void onSessionPaused(SessionComponent component)
    {

    }

    /**
     * Only start boundaries matter. A Feedback start opens the overlay when feedback is enabled in
     * saved user state and a session is set: it pauses playback, fills the views, makes an
     * accessibility announcement, fades the overlay in and lets the screen turn off. A
     * CompleteComponent start turns keep-screen-on back on.
     */
    @Override
    public void onSessionEvent(SectionBoundary event, long positionUs)
    {
        if (event.isOfType(Section.SectionType.Feedback) && event.isStart())
        {
            if (UserSavedState.isFeedbackEnabled() && session != null)
            {
                SessionComponent nextComponent = session.getNextComponent(event.getSection().getComponent());
                SessionComponent currentComponent = event.getSection().getComponent();
                if (controller != null)
                {
                    controller.pause();
                }
                showComponent(currentComponent, nextComponent);
                announceForAccessibility(getContext().getString(R.string.accessibility_session_feedback_open));
                showOverlay();
                WindowUtils.setKeepScreenOn(((Activity) getContext()).getWindow(), false);
            }
        }
        else if (event.isOfType(Section.SectionType.CompleteComponent) && event.isStart())
        {
            WindowUtils.setKeepScreenOn(((Activity) getContext()).getWindow(), true);
        }
    }

    /**
     * Replays the landed-in sections as start boundaries. Feedback is replayed only on forward
     * seeks, so seeking backward into a feedback section does not reopen the overlay.
     * CompleteComponent is replayed in both directions, which restores keep-screen-on.
     */
    @Override
    public void onSessionSeek(List<Section> targetSections, boolean isBackward, long positionUs)
    {
        for (Section section : targetSections)
        {
            if ((section.getType() == Section.SectionType.Feedback && !isBackward) || section.getType() == Section.SectionType.CompleteComponent)
            {
                onSessionEvent(new SectionBoundary(section, true), positionUs);
            }
        }
    }
}
