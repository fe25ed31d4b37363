/*
 * Shows one activity feed entry as a list row: the entry's text with a placeholder swapped out, a
 * relative "time ago" label, an achievement badge and the actor's avatar, the two images loaded
 * through Picasso. create() builds the view, inflates the row layout into it and then calls
 * onFinishInflate itself to look up the child views. setFeed then fills those children and can be
 * called again on a recycled row, because each image view is cleared and its pending load
 * cancelled before a new load starts.
 */
package com.norlato.pt.ui.activityfeeds;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.user.Activity2;
import com.norlato.core.utils.DateUtils;
import com.norlato.pt.R;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class ActivityFeedView extends FrameLayout
{
	private static final String TAG = ActivityFeedView.class.getSimpleName();

	private ImageView avatarView;
	private TextView activityTypeAndTitleView;
	private TextView timeSinceView;
	private ImageView badgeImageView;

	public ActivityFeedView(Context context)
	{
		super(context);

		inflateLayout();
	}

	private void inflateLayout()
	{
		inflate(getContext(), R.layout.v_activity_feed, this);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		avatarView = findViewById(R.id.avatar);
		activityTypeAndTitleView = findViewById(R.id.activity_type_and_title);
		timeSinceView = findViewById(R.id.time_since);
		badgeImageView = findViewById(R.id.badge_image);
	}

	public void setFeed(Activity2 feedData)
	{
		if (feedData != null)
		{
			if (activityTypeAndTitleView != null)
			{
				activityTypeAndTitleView.setText(buildTitle(feedData));
			}

			if (timeSinceView != null)
			{
				timeSinceView.setText(buildTimeSince(feedData));
			}

			// The badge loads only for entries whose object type is "UserAchievement"; in every
			// other case the else branch clears it, so a recycled row never keeps the badge of the
			// entry it showed before.
			if (badgeImageView != null && feedData.getObject().getObjectType().equals("UserAchievement"))
			{
				// Clear view
				badgeImageView.setImageDrawable(null);
				// Cancelling stops a load started for this row's previous entry from finishing
				// later and overwriting the new image.
				Picasso.get().cancelRequest(badgeImageView);

				// The badge load is gated on the object's id being non-empty, even though the URL
				// comes from the object's image.
				if (!TextUtils.isEmpty(feedData.getObject().getId()))
				{

					Picasso.get()
							.load(feedData.getObject().getImage().getUrl())
							.centerInside()
							.fit()
							.into(badgeImageView);
				}
			}
			else
			{
				badgeImageView.setImageDrawable(null);
				Picasso.get().cancelRequest(badgeImageView);
			}

			if (avatarView != null)
			{
				// Clear view
				avatarView.setImageDrawable(null);
				Picasso.get().cancelRequest(avatarView);

				// The avatar load is gated on the object's id as well, but loads the actor's image
				// URL.
				if (!TextUtils.isEmpty(feedData.getObject().getId()))
				{

					Picasso.get()
							.load(feedData.getActor().getImage().getUrl())
							.centerInside()
							.fit()
							.into(avatarView);
				}
			}
		}
	}

	private String buildTitle(Activity2 feedData)
	{
		Resources r = getResources();

		String t = feedData.getText();

		// Every occurrence of the placeholder string resource in the entry text is replaced with
		// the replacement string resource.
		t = t.replace(r.getString(R.string.activityfeeds_username_placeholder), r.getString(R.string.activityfeeds_username_replacement));

		return t;
	}

	private String buildTimeSince(Activity2 feedData)
	{
		// formatElapsed takes the absolute value, so the order of the two dates given to
		// getTimeDifference does not change the label.
		long elapsedMillis = DateUtils.getTimeDifference(new Date(), feedData.getPublished());
		return formatElapsed(elapsedMillis);
	}

	private String formatElapsed(long elapsedMillis)
	{
		final Resources resources = getResources();
		long elapsed = Math.abs(elapsedMillis);
		// Integer division truncates, so 119,999 ms gives 1 minute and 59,999 ms gives 0.
		long minutes = elapsed / 60000L;
		final String timeString;
		// 0 minutes gives "less than a minute" and 1 gives "one minute"; the ranges below follow,
		// e.g. 2 to 44 minutes gives a count of minutes and 45 to 89 gives "one hour".
		if (minutes <= 1 && minutes >= 0)
		{
			if (minutes > 0)
			{
				timeString = resources.getString(R.string.activityfeeds_length_one_min);
			}
			else
			{
				timeString = resources.getString(R.string.activityfeeds_length_less_than_a_min);
			}
		}
		else if (minutes <= 44)
		{
			timeString = resources.getString(R.string.activityfeeds_length_in_mins, minutes);
		}
		else if (minutes <= 89)
		{
			timeString = resources.getString(R.string.activityfeeds_length_one_hour);
		}
		else if (minutes <= 1439)
		{
			// Integer division truncates before the value reaches Math.round, so 150 minutes shows
			// 2 hours and 1439 minutes shows 23.
			timeString = resources.getString(R.string.activityfeeds_length_in_hours, Math.round(minutes / 60));
		}
		else if (minutes <= 2879)
		{
			timeString = resources.getString(R.string.activityfeeds_length_one_day);
		}
		else if (minutes <= 43199)
		{
			// For example 4000 minutes gives 4000 / 1440 = 2 days, reached only from 2880 minutes
			// up.
			timeString = resources.getString(R.string.activityfeeds_length_in_days, Math.round(minutes / 1440));
		}
		else if (minutes <= 86399)
		{
			timeString = resources.getString(R.string.activityfeeds_length_one_month);
		}
		else if (minutes <= 525599)
		{
			// A month counts as 43,200 minutes (30 days), so 100,000 minutes shows 2 months.
			timeString = resources.getString(R.string.activityfeeds_length_in_months, Math.round(minutes / 43200));
		}
		else if (minutes <= 1051199)
		{
			timeString = resources.getString(R.string.activityfeeds_length_one_year);
		}
		else
		{
			// A year counts as 525,600 minutes; from 1,051,200 minutes up the count is floored and
			// passed as a double, e.g. 1,100,000 gives 2.0.
			timeString = resources.getString(R.string.activityfeeds_length_in_years, Math.floor(minutes / 525600.0));
		}
		// Each label is wrapped in the elapsed format string before it is returned.
		return resources.getString(R.string.activityfeeds_length_elasped, timeString);
	}

	public static ActivityFeedView create(Context context)
	{
		ActivityFeedView v = new ActivityFeedView(context);
		// Inflating into this view does not call onFinishInflate on the view itself, so it is
		// called here; without it all four child fields stay null and setFeed skips or fails on
		// them.
		v.onFinishInflate();
		return v;
	}

}
