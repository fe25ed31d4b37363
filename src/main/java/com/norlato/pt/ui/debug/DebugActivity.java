/*
 * Hosts a DebugFragment in the dashboard content container and passes it an optional app path. The
 * two startMe methods launch the activity with or without that path. onCreate copies the path
 * extra into the fragment's arguments under the same key before adding the fragment.
 */
package com.norlato.pt.ui.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlato.core.ui.FragmentUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.NorlaToActivity;

public class DebugActivity extends NorlaToActivity
{

	private static final String EXTRA_APP_PATH = "EXTRA_APP_PATH";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final DebugFragment debugFragment = DebugFragment.newInstance();
		debugFragment.setArguments(processExtra());


		FragmentUtils.add(getSupportFragmentManager(), "CONTENT_FRAGMENT", debugFragment, R.id.dashboard_content);
	}

	private Bundle processExtra()
	{
		final Intent intent  = getIntent();
		// Stays null only when there is no intent; otherwise the bundle always holds the key, with
		// a null value when startMe(Context) launched the activity.
		Bundle args = null;
		if(intent != null){
			
			final String path = intent.getStringExtra(EXTRA_APP_PATH);
			
			args = new Bundle();
			args.putString(EXTRA_APP_PATH, path);
		}
		
		return args;
	}

	public static void startMe(Context context)
	{
		Intent intent = new Intent(context, DebugActivity.class);
		
		context.startActivity(intent);
	}
	
	public static void startMe(Activity activity, String path)
	{
		Intent intent = new Intent(activity, DebugActivity.class);
		
		intent.putExtra(EXTRA_APP_PATH, path);
		
		activity.startActivity(intent);
	}
}
