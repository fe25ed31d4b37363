/*
 * Shows a read-only block of build, API, device, screen and locale details, plus five checkboxes
 * that toggle saved debug flags. After the views are bound, populateDebugInfo builds the text line
 * by line through appendLine into infoText and sets it once. It then seeds each checkbox from its
 * stored value and attaches a listener that writes changes back. The combined-auth box shows a
 * merged local-or-server value but writes only the local preference.
 */
package com.norlato.pt.ui.debug;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlato.api.ApiConfig;
import com.norlato.api.domain.AppConfig;
import com.norlato.core.AppLocale;
import com.norlato.core.CoreApplication;
import com.norlato.core.utils.DeviceInfo;
import com.norlato.pt.R;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.state.AppConfigManager;
import com.norlato.state.AppStatePrefs;
import com.norlato.state.UserSavedState;

import java.util.Locale;

public class DebugFragment extends HomeContentFragment
{
	private TextView debugText;
	
	private CheckBox autoSkipCheckBox;
	private CheckBox rateCardCheckBox;
	private CheckBox combinedAuthCheckBox;
	private CheckBox feedFmCheckBox;
	private CheckBox gdprCheckBox;	

	/**
	 * Collects every appended line for the life of this fragment instance and is shown in a single
	 * setText call.
	 */
	private String infoText = new String("");
	
	public static DebugFragment newInstance()
	{
		DebugFragment fragment = new DebugFragment();
		
		return fragment;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.f_debug;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.debugText = view.findViewById(R.id.debug_text);
		this.autoSkipCheckBox = view.findViewById(R.id.debug_auto_skip);
		this.rateCardCheckBox = view.findViewById(R.id.debug_rate_card);
		this.combinedAuthCheckBox = view.findViewById(R.id.debug_combined_auth);
		this.feedFmCheckBox = view.findViewById(R.id.debug_feed_fm);
		this.gdprCheckBox = view.findViewById(R.id.gdpr_privacy_update);

		initToolbar(view);
		
		populateDebugInfo();
	}
	
	@Override
	protected void initToolbar(View view)
	{
		super.initToolbar(view);
		
		// Null when the host activity has no support action bar, in which case the title and up
		// button are left as they were.
		ActionBar actionBar = this.getNorlaToActivity().getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
			actionBar.setTitle(R.string.home_menu_item_debug);
		}
	}

	private void populateDebugInfo()
	{
		appendLine("Endpoint URL: " + ApiConfig.getInstance().getHost());
		appendLine("Package: " + CoreApplication.getInstance().getPackageName());
		appendLine("Version Name: " + CoreApplication.getVersionName() );
		appendLine("Version Code: " + CoreApplication.getVersionCode());
		appendLine("");
		appendLine("API Version: 2.0");
		appendLine("Client Id: " + ApiConfig.getInstance().getClientId());
		appendLine("");
		appendLine("OS Name: " + DeviceInfo.getPlatform());
		appendLine("OS Version: " + DeviceInfo.getOsVersion());
		appendLine("");
		appendLine("Device ID: " + DeviceInfo.getAndroidId());
		appendLine("Device: " + DeviceInfo.getDeviceDescription());
		appendLine("");
		appendLine("Pixels per DP: " + DeviceInfo.getDensity());
		appendLine("Density: " + getDensityBucket(DeviceInfo.getDensity()));
		// Converts dp to physical pixels and truncates the result; for example, 360 dp at density
		// 3.0 shows 1080.
		appendLine("Screen Width: " + (int)(DeviceInfo.getScreenWidthDp() * DeviceInfo.getDensity()));
		appendLine("Screen Height: " + (int)(DeviceInfo.getScreenHeightDp() * DeviceInfo.getDensity()));
		appendLine("");
		// The first line uses the activity's resource configuration locale and the second the JVM
		// default locale, and the two can differ.
		appendLine("Locale: " + getActivity().getResources().getConfiguration().locale.getDisplayName());
		appendLine("Locale Tag: " + Locale.getDefault().toString());
		appendLine("Supported Locale: " + AppLocale.getSystemLocale());

		// Each checkbox gets its stored value before its listener is attached, so seeding the
		// state does not write the same value back.
		debugText.setText(infoText);
		this.autoSkipCheckBox.setChecked(UserSavedState.isAutoSkipSessions());
		this.autoSkipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean autoSkip) {
				UserSavedState.setAutoSkipSessions(autoSkip);
			}
		});
		this.rateCardCheckBox.setChecked(UserSavedState.isDashboardCardRate());
		this.rateCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean show) {
				UserSavedState.setDashboardCardRate(show);
			}
		});

		// Shows checked if either the local preference or the server config enables it. The
		// listener writes only the local preference, so unchecking while the server flag is on
		// leaves the box checked the next time it is shown.
		this.combinedAuthCheckBox.setChecked(isCombinedAuthEnabled());
		this.combinedAuthCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean show) {
				AppStatePrefs.setCombinedLoginRegistration(show);
			}
		});
		
		this.feedFmCheckBox.setChecked(UserSavedState.isFeedFm());
		this.feedFmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enable) {
				UserSavedState.setFeedFm(enable);
			}
		});

		this.gdprCheckBox.setChecked(UserSavedState.isDataPrivacyUpdate());
		this.gdprCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enable) {
				UserSavedState.setDataPrivacyUpdate(enable);
			}
		});

	}
	
	// Enabled by the local preference or by the server config.
	private boolean isCombinedAuthEnabled()
	{
		boolean enabled = AppStatePrefs.isCombinedLoginRegistration();
		
		if (!enabled)
		{
			// Consulted only when the local flag is off; a null config counts as disabled.
			AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
			
			if (config != null && config.isCombinedAuthEnabled()) enabled = true;
		}
		
		return enabled;
	}
	
	private void appendLine(String info)
	{
		// Every line, including the empty separator lines, ends in a newline, so the text ends
		// with one trailing line break.
		infoText += info + "\n";
	}

	private String getDensityBucket(float density)
	{
		// Picks the first threshold the density meets, checking from the highest down: 2.625 gives
		// xhdpi, 1.0 gives mdpi, and anything below 0.75, or NaN, stays Unknown.
		String densityBucket = "Unknown";
		if(density >= 4.)
		{
			densityBucket = "xxxhdpi";
		}
		else if (density >= 3)
		{
			densityBucket = "xxhdpi";
		}
		else if (density >= 2)
		{
			densityBucket = "xhdpi";
		}
		else if (density >= 1.5)
		{
			densityBucket = "hdpi";
		}
		else if (density >= 1)
		{
			densityBucket = "mdpi";
		}
		else if (density >= 0.75)
		{
			densityBucket = "ldpi";
		}

		return densityBucket;
	}
}
