/*
 * Hosts the activity feed by adding an ActivityFeedsFragment, tagged CONTENT_FRAGMENT, into the
 * dashboard_content container when the activity is created.
 */
package com.norlato.pt.ui.activityfeeds;

import android.os.Bundle;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class ActivityFeedsActivity extends NorlaToActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", new ActivityFeedsFragment(), R.id.dashboard_content);
	}
}
