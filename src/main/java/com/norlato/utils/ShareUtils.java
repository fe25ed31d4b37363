package com.norlato.utils;

import android.content.Context;
import android.content.Intent;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.user.Achievement;
import com.norlato.api.domain.user.Badge;
import com.norlato.pt.R;

public final class ShareUtils
{
	/**
	 * Share session
	 *
	 * @param context   Context to start the chooser from
	 * @param session   Session to share
	 * @param shareLink Link to share along with the session
	 */
	public static void shareSession(Context context, Session session, String shareLink)
	{
		// If any argument is missing, nothing is shown and no analytics event is sent.
		if (context != null && session != null && shareLink != null)
		{
			// Prepare share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", session.getShareMessage(), shareLink));

			// The subject resource is a format string that takes the session name as its argument.
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					String.format(context.getString(R.string.session_summary_sharing_subject), session.getName()));

			// Show chooser dialog
			context.startActivity(
					Intent.createChooser(
							intent,
							String.format(context.getString(R.string.session_summary_share), session.getName())));

			// Log share event
			AnalyticsManager.ViewActionEvent event = new AnalyticsManager.ViewActionEvent(
					"Post Session - Share - Tapped");
			event.put("session_id", session.getId());
			event.put("session_name", session.getName());

			// Template identifier is optional
			if (session.getTemplateId() != null)
			{
				event.put("templateId", session.getTemplateId());
			}

			// The event is sent once the chooser has been started, so it records the tap, not a
			// completed share.
			event.send();
		}
	}

	/**
	 * @param context     Context to start the chooser from
	 * @param achievement Achievement to share
	 * @param shareLink   Link to share along with the achievement
	 */
	public static void shareAchievement(Context context, Achievement achievement, String shareLink)
	{
		// The badge is required because every fallback text below is built from its name.
		if (context != null && achievement != null && achievement.getAchievement() != null && shareLink != null)
		{
			Badge badge = achievement.getAchievement();

			// Prepare share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			String message = achievement.getShareMessage();
			// When the server gives no share message, a localized one is built from the badge
			// name.
			if (message == null)
			{
				message = String.format(context.getString(R.string.profile_badges_share_message), badge.getName());
			}

			intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", message, shareLink));

			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					String.format(context.getString(R.string.profile_badges_sharing_subject), badge.getName()));

			// Show chooser dialog
			context.startActivity(Intent.createChooser(
					intent,
					String.format(context.getString(R.string.profile_badges_share), badge.getName())));

			// Log share event
			new AnalyticsManager.ViewActionEvent("Badge - Share - Tapped")
					.put("choice", badge.getName())
					.send();
		}
	}
}
