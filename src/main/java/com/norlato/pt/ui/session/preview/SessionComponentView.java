/*
 * Renders one session component as a row: a move icon loaded with Picasso, a title, a reps or time
 * line and a difficulty face. Callers build it through create, which inflates the layout and then
 * runs onFinishInflate by hand so the child view fields are found. setLightText must be called
 * before setSessionComponent, because the colour is applied only while binding.
 * setSessionComponent sets the background and then runs each bind step, and every step skips its
 * part when its child view was not found.
 */
package com.norlato.pt.ui.session.preview;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.utils.SpannableFormatter;
import com.norlato.core.utils.SpannedArg;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.NorlaToImageView;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

public class SessionComponentView extends RelativeLayout
{
    private NorlaToImageView sessionIcon;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView smileView;

    /**
     * Set through setLightText and read only in bindTitle and bindDescription; when false, the
     * text colours are left as the layout or an earlier bind set them.
     */
    private boolean useLightText;

    public SessionComponentView(Context context)
    {
        super(context);
        inflateLayout();
    }

    private void inflateLayout()
    {
        // Attaches the layout's children directly to this RelativeLayout. Inflating onto a view
        // built in code does not call this view's onFinishInflate, so the child lookups wait for
        // create.
        inflate(getContext(), R.layout.v_session_component, this);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        descriptionView = findViewById(R.id.session_component_description);
        sessionIcon = findViewById(R.id.session_component_icon);
        smileView = findViewById(R.id.session_component_smile);
        titleView = findViewById(R.id.session_component_title);
    }

    /**
     * Rest components get a transparent background and others get the theme's
     * selectableItemBackground. The TypedArray is recycled in finally, so it is released even if a
     * lookup throws.
     */
    private void applyBackground(SessionComponent component)
    {
        TypedArray styledAttributes = null;
        try
        {
            styledAttributes = getContext().obtainStyledAttributes(
                    new int[]{
                            R.attr.selectableItemBackground
                    });
            if (!component.isRest())
            {
                setBackground(styledAttributes.getDrawable(0));
            }
            else
            {
                setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.transparent));
            }
        }
        finally
        {
            if (styledAttributes != null)
            {
                styledAttributes.recycle();
            }
        }
    }

    public void setSessionComponent(SessionComponent component)
    {
        // A null component leaves the row showing whatever it was last bound to.
        if (component == null)
        {
            return;
        }

        applyBackground(component);

        bindIcon(component);
        bindTitle(component);
        bindDescription(component);
        bindSmile(component);
    }

    private void bindIcon(SessionComponent component)
    {
        // Clearing the drawable and cancelling any pending Picasso load first keeps a reused row
        // from showing the previous component's icon, or from having it arrive late over the new
        // one. A move without an icon URL leaves the icon empty.
        if (sessionIcon != null)
        {
            sessionIcon.setImageDrawable(null);
            Picasso.get().cancelRequest(sessionIcon);

            Move move = component.getMove();
            if (move != null && !TextUtils.isEmpty(move.getIconUrl()))
            {
                Picasso.get().load(move.getIconUrl()).centerCrop().fit().into(sessionIcon);
            }
        }
    }

    private void bindTitle(SessionComponent component)
    {
        if (titleView != null)
        {
            titleView.setVisibility(VISIBLE);
            // Rest components always show the rest label; other components hide the title entirely
            // when their name is null or empty.
            if (component.isRest())
            {
                titleView.setText(R.string.session_component_rest);
            }
            else
            {
                String title = component.getName();
                if (!TextUtils.isEmpty(title))
                {
                    titleView.setText(title);
                }
                else
                {
                    titleView.setVisibility(GONE);
                }
            }

            if (useLightText)
            {
                int textColor = getResources().getColor(R.color.light1);
                titleView.setTextColor(textColor);
            }
        }
    }

    private void bindDescription(SessionComponent component)
    {
        if (descriptionView != null)
        {
            Integer result;
            int goal;
            String resultFormat;
            String resultAccessibility;
            String goalFormat;

            // Three cases choose the numbers and strings. A performed reverse-feedback component
            // pairs the reps done with the prescribed duration and uses one format for both text
            // and accessibility. A REPS move pairs result reps with prescribed reps. Anything else
            // pairs result duration with prescribed duration.
            if (component.isPerformed() && component.isReverseFeedback())
            {
                result = component.getResultReps();
                goal = component.getPrescribedDuration();
                resultFormat = resultAccessibility =
                        getContext().getString(R.string.session_component_reps_in_time_result_format);
                goalFormat =
                        getContext().getString(R.string.session_component_reps_goal_format);
            }
            else if (component.getMoveType() == SessionComponent.MoveType.REPS)
            {
                result = component.getResultReps();
                goal = component.getPrescribedReps();
                resultFormat =
                        getContext().getString(R.string.session_component_reps_result_format);
                resultAccessibility =
                        getContext().getString(R.string.accessibility_session_component_reps_result_format);
                goalFormat =
                        getContext().getString(R.string.session_component_reps_goal_format);
            }
            else
            {
                result = component.getResultDuration();
                goal = component.getPrescribedDuration();
                resultFormat =
                        getContext().getString(R.string.session_component_time_result_format);
                resultAccessibility =
                        getContext().getString(R.string.accessibility_session_component_time_result_format);
                goalFormat =
                        getContext().getString(R.string.session_component_time_goal_format);
            }

            CharSequence spannable;
            // Only a performed move with a result shows both numbers. For example, result 12
            // against goal 15 gives the args "12" and "15", each with the same text appearance,
            // and the content description fills the accessibility format with the same two
            // strings. Otherwise only the goal is formatted, and no content description is set
            // here.
            if (component.isPerformed() && component.isMove() && result != null)
            {
                LinkedList<SpannedArg> args = new LinkedList<>();
                args.add(new SpannedArg(Integer.toString(result),
                        new TextAppearanceSpan(getContext(),
                                R.style.NorlaTo_TextAppearance_Subheading_Dark3)));
                args.add(new SpannedArg(Integer.toString(goal),
                        new TextAppearanceSpan(getContext(),
                                R.style.NorlaTo_TextAppearance_Subheading_Dark3)));

                spannable = SpannableFormatter.format(resultFormat, args);
                descriptionView.setContentDescription(String.format(resultAccessibility,
                        Integer.toString(result), Integer.toString(goal)));
            }
            else
            {
                spannable = SpannableFormatter.format(goalFormat, Integer.toString(goal),
                        new TextAppearanceSpan(getContext(),
                                R.style.NorlaTo_TextAppearance_Subheading_Dark3));
            }

            descriptionView.setText(spannable, TextView.BufferType.SPANNABLE);

            if (useLightText)
            {
                int textColor = getResources().getColor(R.color.light1);
                descriptionView.setTextColor(textColor);
            }
        }
    }

    private void bindSmile(SessionComponent component)
    {
        if (smileView != null)
        {
            Context context = getContext();
            Picasso.get().cancelRequest(smileView);
            smileView.setImageDrawable(null);

            // Difficulty maps to a face: null or 0 hides it, 8 and above is too easy, 4 to 7 is
            // just right, and anything lower, including negatives, is too hard, so 5 shows the
            // just-right face. The content description wraps the matching label in the
            // feedback-given string.
            Integer difficulty = component.getDifficulty();
            if (difficulty == null || difficulty == 0)
            {
                smileView.setVisibility(GONE);
            }
            else
            {
                String feedbackText;

                smileView.setVisibility(VISIBLE);
                if (difficulty >= 8)
                {
                    smileView.setImageResource(R.drawable.ic_too_easy);
                    feedbackText = context.getString(R.string.session_too_easy);
                }
                else if (difficulty >= 4)
                {
                    smileView.setImageResource(R.drawable.ic_just_right);
                    feedbackText = context.getString(R.string.session_just_right);
                }
                else
                {
                    smileView.setImageResource(R.drawable.ic_too_hard);
                    feedbackText = context.getString(R.string.session_brutal);
                }
                smileView.setContentDescription(context.getString(
                        R.string.accessibility_session_component_feedback_given, feedbackText));
            }
        }
    }

    public void setLightText(boolean value)
    {
        useLightText = value;
    }

    /**
     * Calling onFinishInflate here is what fills the child fields; a view made with only the
     * constructor keeps them null, and its bind steps then do nothing.
     */
    public static SessionComponentView create(Context context)
    {
        SessionComponentView view = new SessionComponentView(context);
        view.onFinishInflate();
        return view;
    }
}
