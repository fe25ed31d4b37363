/*
 * Lists the current user's activity feed. When its view is created, the fragment builds the
 * adapter, removes row dividers and the selection highlight, and runs
 * GetCurrentUserActivityFeedTask through the task runner that TaskBoundFragment provides. On
 * success the adapter's contents are replaced with result.users and the adapter is attached to the
 * list. On failure an error message becomes the empty text and the adapter is attached as well.
 * Each row is an ActivityFeedView, reused when the list hands a view back.
 */
package com.norlato.pt.ui.activityfeeds;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norlato.api.domain.user.Activity2;
import com.norlato.pt.ui.TaskBoundFragment;
import com.norlato.pt.ui.utils.ErrorMessages;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.activityfeed.GetCurrentUserActivityFeedTask;

public class ActivityFeedsFragment extends TaskBoundFragment
{
	private ActivityFeedsAdapter adapter;

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The adapter has to exist before reloadData runs, because both task callbacks use it.
		adapter = new ActivityFeedsAdapter(getActivity());
		getListView().setDividerHeight(0);
		getListView().setSelector(android.R.color.transparent);

		reloadData();
	}

	@Override
	public void onListItemClick(@NonNull final ListView l, final View v, final int position, final long id)
	{

	}

	@Override
	public void reloadData()
	{
		super.reloadData();
		GetCurrentUserActivityFeedTask task = new GetCurrentUserActivityFeedTask();
		getTasks().execute(task, new TaskListener<GetCurrentUserActivityFeedTask.ActivityFeedResult>()
		{
			@Override
			protected void onSuccess(GetCurrentUserActivityFeedTask.ActivityFeedResult result)
			{
				super.onSuccess(result);
				// The result replaces what the adapter holds, so a reload shows each activity once.
				adapter.clear();
				adapter.addAll(result.users);
				setListAdapter(adapter);
			}

			@Override
			protected void onFailure(final Exception ex)
			{
				super.onFailure(ex);
				setEmptyText(ErrorMessages.getErrorMessage((Context) getActivity(), ex));
				// The adapter is attached on failure too, so the list has an adapter to show its
				// empty text against.
				setListAdapter(adapter);

			}
		});
	}

	private static class ActivityFeedsAdapter extends ArrayAdapter<Activity2>
	{

		public ActivityFeedsAdapter(@NonNull final Context context)
		{
			// The resource id is never used, because getView is overridden and builds rows itself
			// instead of inflating a layout through the adapter.
			super(context, -1);
		}

		@NonNull
		@Override
		public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent)
		{
			// The cast holds because this adapter creates only ActivityFeedView rows and has a
			// single view type, so every recycled view is one of them.
			ActivityFeedView result = (ActivityFeedView) convertView;
			if (result == null)
			{
				result = ActivityFeedView.create(parent.getContext());
			}

			Activity2 feedData = getItem(position);

			result.setFeed(feedData);

			return result;
		}
	}
}
