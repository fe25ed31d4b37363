/*
 * Static helpers that fill session views from any of three models: a full session, a descriptor or
 * a shell, with one overload of each binder per model. Titles and visual summaries go into the
 * view's text, and a spoken summary goes into its content description. A null model blanks the
 * text, and a null view makes the call do nothing. Both summaries are built from a duration and a
 * calorie count and need the view's context. The difficulty binder maps a number to a color and a
 * label. The audio binders show a label only for coached content whose languages leave out the
 * saved app language.
 */
package com.norlato.pt.ui.session;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.core.AppLocale;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;

import java.util.List;

public class SessionBinders
{
	public static void bindTitle(TextView view, Session session)
	{
		// A null session blanks the text and also removes any icon left from an earlier bind,
		// because setTextOnly passes a null icon.
		if (session == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			setTextOnly(view, session.getName());
		}
	}

	public static void bindDescription(TextView view, Session session, boolean showMediaIcon)
	{
		if (session == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			String summary;
			// The context stays null for a null view; formatSummary then returns an empty string,
			// and setTextWithIcon skips the view.
			Context context = null;
			Drawable drawable = null;

			if (view != null)
			{
				context = view.getContext();
			}

			if (showMediaIcon && context != null)
			{
				// Audio-coached sessions get the audio icon and all others the video icon; the
				// icon sits at the start edge of the text.
				drawable = ContextCompat.getDrawable(context, session.isAudioCoaching() ? R.drawable.ic_audio_small : R.drawable.ic_video_small);
			}

			summary = formatSummary(context, session.getDuration(), session.getCaloriesBurned());
			setTextWithIcon(view, summary, drawable);
		}
	}

    public static void bindAccessibilityDescription(TextView view, Session session)
    {
        if (session == null)
        {
            setContentDescriptionText(view, "");
        }
        else
        {
            Context context = null;
            if (view != null)
            {
                context = view.getContext();
            }
            String summary = formatAccessibilitySummary(context, session.getDuration(), session.getCaloriesBurned());
            setContentDescriptionText(view, summary);
        }
    }

	public static void bindTitle(TextView view, SessionDescriptor template)
	{
		// A descriptor without an id is treated like a null one, and the title is cleared.
		if (template == null || template.getId() == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			setTextOnly(view, template.getName());
		}
	}

	public static void bindDescription(TextView view, SessionDescriptor template, boolean showMediaIcon)
	{
		if (template == null || template.getId() == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			String summary;
			Context context = null;
			Drawable drawable = null;

			if (view != null)
			{
				context = view.getContext();
			}

			if (showMediaIcon && context != null)
			{
				// Descriptors make the same audio-versus-video choice through isCoachingEnabled,
				// where sessions use isAudioCoaching.
				drawable = ContextCompat.getDrawable(context, template.isCoachingEnabled() ? R.drawable.ic_audio_small : R.drawable.ic_video_small);
			}
			summary = formatSummary(context, template.getDuration(), template.getCaloriesBurned());
			setTextWithIcon(view, summary, drawable);
		}
	}

    public static void bindAccessibilityDescription(TextView view, SessionDescriptor template)
    {
        if (template == null || template.getId() == null)
        {
            setContentDescriptionText(view, "");
        }
        else
        {
            Context context = null;
            if (view != null)
            {
                context = view.getContext();
            }

            String summary = formatAccessibilitySummary(context, template.getDuration(), template.getCaloriesBurned());
            setContentDescriptionText(view, summary);
        }
    }

	public static void bindTitle(TextView view, SessionShell sessionShell)
	{
		if (sessionShell == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			setTextOnly(view, sessionShell.getName());
		}
	}

	public static void bindDescription(TextView view, SessionShell sessionShell, boolean showMediaIcon)
	{
		if (sessionShell == null)
		{
			setTextOnly(view, "");
		}
		else
		{
			String summary;
			Context context = null;
            Drawable drawable = null;

			if (view != null)
			{
				context = view.getContext();
			}

			if (showMediaIcon && context != null)
			{
				drawable = ContextCompat.getDrawable(context, sessionShell.isCoachingEnabled() ? R.drawable.ic_audio_small
                        : R.drawable.ic_video_small);
			}

			summary = formatSummary(context, sessionShell.getDuration(), sessionShell.getCaloriesBurned());
			setTextWithIcon(view, summary, drawable);
		}
	}

    public static void bindAccessibilityDescription(TextView view, SessionShell sessionShell)
    {
        if (sessionShell == null)
        {
            setContentDescriptionText(view, "");
        }
        else
        {
            Context context = null;
            if (view != null)
            {
                context = view.getContext();
            }

            String summary = formatAccessibilitySummary(context, sessionShell.getDuration(), sessionShell.getCaloriesBurned());
            setContentDescriptionText(view, summary);
        }
    }

    /**
     * Null maps to transparent, -200 or below to easy, 200 or above to hard, and anything in
     * between to medium; for example, 150.0 gives medium and -200.0 gives easy.
     */
    @ColorRes
    private static int difficultyColor(@Nullable Double difficulty)
    {
        if (difficulty == null)
        {
            return R.color.transparent;
        }
        else if (difficulty <= -200.0)
        {
            return R.color.difficulty_easy;
        }
        else if (difficulty >= 200.0)
        {
            return R.color.difficulty_hard;
        }
        else
        {
            return R.color.difficulty_medium;
        }
    }

    /**
     * Uses the same thresholds as difficultyColor; the argument must not be null, because the
     * comparisons unbox it.
     */
    @StringRes
    private static int difficultyLabel(@NonNull Double difficulty)
    {
        if (difficulty <= -200.0)
        {
            return R.string.session_difficulty_easy;
        }
        else if (difficulty >= 200.0)
        {
            return R.string.session_difficulty_hard;
        }
        else
        {
            return R.string.session_difficulty_medium;
        }
    }

    public static void bindDifficulty(Context context, TextView view, Double difficulty)
    {
        GradientDrawable labelDrawable = new GradientDrawable();
        // The color is resolved before the null check, so a null difficulty still gets a
        // transparent background before the view is hidden.
        labelDrawable.setColor(context.getResources().getColor(difficultyColor(difficulty)));
        labelDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.session_info_label_corner_radius));

        view.setBackground(labelDrawable);
        if (difficulty == null)
        {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setText(difficultyLabel(difficulty));
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void bindAudioVisibility(View audioLabel, Session session)
    {
        if (audioLabel != null)
        {
            // The label fades in only when the session is audio-coached and the saved app language
            // is not one it supports; every other case, including a null session, hides the label.
            if (session != null && session.isAudioCoaching() && !isAvailableInAppLocale(session))
            {
                ViewAnimations.fadeIn(audioLabel);
            }
            else
            {
                audioLabel.setVisibility(View.GONE);
            }
        }
    }

    public static void bindAudioVisibility(View audioLabel, SessionDescriptor descriptor)
    {
        if (audioLabel != null)
        {
            if (descriptor != null && descriptor.isCoachingEnabled() && !isAvailableInAppLocale(descriptor))
            {
                ViewAnimations.fadeIn(audioLabel);
            }
            else
            {
                audioLabel.setVisibility(View.GONE);
            }
        }
    }

    public static void bindAudioVisibility(View audioLabel, SessionShell shell)
    {
        if (audioLabel != null)
        {
            if (shell != null && shell.isCoachingEnabled() && !isAvailableInAppLocale(shell))
            {
                ViewAnimations.fadeIn(audioLabel);
            }
            else
            {
                audioLabel.setVisibility(View.GONE);
            }
        }
    }

    public static boolean isAvailableInAppLocale(Session session)
    {
        // Reads the saved app language on every call, so a change of language takes effect on the
        // next bind.
        return isAvailableInLanguage(session, AppLocale.getSavedLanguage());
    }

    public static boolean isAvailableInAppLocale(SessionDescriptor descriptor)
    {
        return isAvailableInLanguage(descriptor, AppLocale.getSavedLanguage());
    }

    public static boolean isAvailableInAppLocale(SessionShell shell)
    {
        return isAvailableInLanguage(shell, AppLocale.getSavedLanguage());
    }

    public static boolean isAvailableInLanguage(Session session, AppLocale.Language language)
    {
        return session != null && supportsLanguage(session.getSupportedLanguages(), language);
    }

    public static boolean isAvailableInLanguage(SessionDescriptor descriptor, AppLocale.Language language)
    {
        return descriptor != null && supportsLanguage(descriptor.getSupportedLanguages(), language);
    }

    public static boolean isAvailableInLanguage(SessionShell shell, AppLocale.Language language)
    {
        return shell != null && supportsLanguage(shell.getSupportedLanguages(), language);
    }

    private static boolean supportsLanguage(List<String> supportedLanguages, AppLocale.Language language)
    {
        // English always counts as supported, even with a null list. Any other language passes
        // only if its code is in the list, so a null list fails it. A null language always fails.
        return language != null && (language == AppLocale.Language.EN ||
                (supportedLanguages != null && supportedLanguages.contains(language.getCode())));
    }

    private static void setContentDescriptionText(TextView view, String text)
    {
        if (view != null)
        {
            view.setContentDescription(text);
        }
    }

	private static void setTextOnly(TextView view, String text)
	{
		setTextWithIcon(view, text, null);
	}

	private static void setTextWithIcon(TextView view, String text, Drawable icon)
	{
		if (view != null)
		{
			view.setText(text);
			// The start drawable is replaced on every call, including with null, so an icon from a
			// previous bind does not stay behind.
			view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
		}
	}

	private static String formatSummary(Context context, int duration, int calories)
	{
		String summary;

		if (context == null)
		{
			summary = "";
		}
		else
		{
			// Integer division by 60 truncates; for example, a duration of 150 gives 2 and 59
			// gives 0, so the time part is left out.
			long seconds = duration / 60;

			String suffix = "";
			// The format depends on which values are positive: both, time only or calories only;
			// when neither is positive, the suffix stays empty.
			if (seconds > 0 && calories > 0)
			{
				suffix = context.getString(R.string.dashboard_duration_and_calories_format, seconds, calories);
			}
			else if (seconds > 0)
			{
				suffix = context.getString(R.string.dashboard_duration_format, seconds);
			}
			else if (calories > 0)
			{
				suffix = context.getString(R.string.dashboard_calories_format, calories);
			}

			// The divider always comes first, even before an empty suffix, so once a context
			// exists the summary is never empty.
			summary = context.getString(R.string.divider)+ suffix;
		}

		return summary;
	}

    private static String formatAccessibilitySummary(Context context, int duration, int calories)
    {
        String summary;

        if (context == null)
        {
            summary = "";
        }
        else
        {
            long seconds = duration / 60;

            // Each unit word is picked from its raw count under the locale's plural rules, so a
            // count of 1 and a count of 5 can get different forms.
            String caloriesUnit = context.getResources().getQuantityString(R.plurals.calories, calories);
            String minutesUnit = context.getResources().getQuantityString(R.plurals.minutes, (int)seconds);
            // Unlike the visual summary, this one still speaks zero values; the template receives
            // the count and unit for minutes, then for calories.
            summary = context.getString(R.string.accessibility_freestyle_selection_template_description_talk,
                    seconds, minutesUnit, calories, caloriesUnit);
        }

        return summary;
    }
}
