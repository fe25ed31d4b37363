/*
 * Builds the settings screen from one child fragment per section, each added into a fixed
 * container through a shared Handler: Profile at once, Programs after 150 ms and the other five
 * after 300 ms. An app path from the arguments or from selectSection is resolved through Setting
 * to a tracking id, which is both the child's tag and its key in sectionContainerIds, and that
 * container is scrolled into view. The deep-link scroll is posted at 750 ms so that all sections
 * exist by then, and onDestroy clears every pending post. onContentViewReady wires the footer
 * links, the config-gated data buttons, the QA-only tools and the toolbar.
 */
package com.norlato.pt.ui.settings.root;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.BuildType;
import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.AppConfig;
import com.norlato.core.CoreApplication;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.core.ui.ProgressDialogFragment;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.ui.ViewUtils;
import com.norlato.pt.AppConstants;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.WebViewActivity;
import com.norlato.pt.ui.debug.DebugActivity;
import com.norlato.pt.ui.feedback.FeedbackActivity;
import com.norlato.pt.ui.home.HomeContentFragment;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.settings.DataExportLauncher;
import com.norlato.pt.ui.settings.notifications.NotificationSettingsFragment;
import com.norlato.pt.ui.settings.password.PasswordSettingsFragment;
import com.norlato.pt.ui.settings.personal.PersonalSettingsFragment;
import com.norlato.pt.ui.settings.profile.ProfileSettingsFragment;
import com.norlato.pt.ui.settings.programs.ProgramSettingsFragment;
import com.norlato.pt.ui.settings.services.ServicesSettingsFragment;
import com.norlato.pt.ui.settings.trainer.TrainerSettingsFragment;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ApplicationState;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.misc.PrepareLogsTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends HomeContentFragment {
	private NestedScrollView scrollView;
	private LinearLayout contentContainer;
	// Keeps track of the app path passed into this Fragment.
	private String appPath;

	/**
	 * Associates SettingTrackingId String to corresponding resource id of the container in this
	 * Fragment's View that is holding that associated Fragment.
	 */
	private Map<String, Integer> sectionContainerIds = new ArrayMap<>();
	/**
	 * Runs the staggered child additions, the reload and the delayed scroll; all of them capture
	 * this fragment, so onDestroy removes them before they can fire.
	 */
	private Handler handler = new Handler();

	/**
	 * Shared by the PrepareLogsTask started in onViewCreated and by the QA send-logs button:
	 * progress shows on start, then the export launcher gets a list holding the prepared log Uri,
	 * or an empty list when none came back.
	 */
	private final TaskListener<Uri> sendLogsCallback = new TaskListener<Uri>() {
		@Override
		public void onStart() {
			ProgressDialogFragment.showProgress(getActivity());
		}

		@Override
		public void onSuccess(Uri result) {
			ProgressDialogFragment.hideProgress(getActivity());
			ArrayList<Uri> uris = new ArrayList<>();
			if (result != null) {
				uris.add(result);
			}
			DataExportLauncher.launch(getActivity(), uris);
		}

		@Override
		public void onFailure(Exception error) {
			// Failure reuses the success path with null, so the progress dialog is still hidden
			// and the launcher receives an empty list.
			onSuccess(null);
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Read here, before onViewCreated, so that onContentViewReady can already test appPath for
		// a deep-link scroll.
		Bundle intent = getArguments();
		if (intent != null) {
			appPath = intent.getString("EXTRA_APP_PATH");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Keys must equal the Setting tracking ids and the child tags used in onViewCreated.
		// scrollToSetting unboxes the looked-up id, so every Setting needs an entry here. Trainer
		// has an entry but no Setting, so it is never a scroll target.
		sectionContainerIds.put("Profile", R.id.settings_profile_container);
		sectionContainerIds.put("Programs", R.id.settings_plans_container);
		sectionContainerIds.put("Trainer", R.id.settings_trainer_container);
		sectionContainerIds.put("Preferences", R.id.settings_personal_container);
		sectionContainerIds.put("Notifications", R.id.settings_notification_container);
		sectionContainerIds.put("Services", R.id.settings_services_container);
		sectionContainerIds.put("Password", R.id.settings_password_container);

		// Reattach button listeners to dialogs restored by the FragmentManager.
		{
			// These tags match the ones the export and deletion buttons pass to show().
			AlertDialogFragment fragment = (AlertDialogFragment) FragmentUtils.findFragment(getFragmentManager(), "TAG_DIALOG_EXPORT_DATA");
			if (fragment != null) {
				fragment.setPositiveListener(new AlertDialogFragment.NoOpClickListener());
			}
		}
		{
			AlertDialogFragment fragment = (AlertDialogFragment) FragmentUtils.findFragment(getFragmentManager(), "TAG_DIALOG_ACCOUNT_DELETION");
			if (fragment != null) {
				fragment.setPositiveListener(new AlertDialogFragment.NoOpClickListener());
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.f_settings;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		onContentViewReady(v);

		// Any result delivered here goes through sendLogsCallback, the same callback the QA
		// send-logs button uses.
		getTasks().executeCachedOnly(new PrepareLogsTask(), sendLogsCallback);

		// Profile & Plans
		FragmentUtils.add(getChildFragmentManager(), "Profile", new ProfileSettingsFragment(), R.id.settings_profile_container);
		// The scroll resets to the top once Programs is in place. The 750 ms deep-link scroll can
		// still move it afterwards.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentUtils.add(getChildFragmentManager(), "Programs", new ProgramSettingsFragment(), R.id.settings_plans_container);
				scrollView.scrollTo(0, 0);
			}
		}, 150);

		// Settings
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				FragmentUtils.add(getChildFragmentManager(), "Trainer", new TrainerSettingsFragment(), R.id.settings_trainer_container);
				FragmentUtils.add(getChildFragmentManager(), "Preferences", new PersonalSettingsFragment(), R.id.settings_personal_container);
				FragmentUtils.add(getChildFragmentManager(), "Notifications", new NotificationSettingsFragment(), R.id.settings_notification_container);
				FragmentUtils.add(getChildFragmentManager(), "Services", new ServicesSettingsFragment(), R.id.settings_services_container);
				FragmentUtils.add(getChildFragmentManager(), "Password", new PasswordSettingsFragment(), R.id.settings_password_container);

				// The fragment may have been removed or detached during the delay, so data is
				// reloaded only while it is still attached.
				if (isAdded() && !isDetached()) reloadData();
			}
		}, 300);
	}

	@Override
	protected void onContentViewReady(View root) {
		View.OnClickListener sendFeedbackClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsManager.getInstance().track("Settings - Feedback Link");
				HashMap<String, String> customData = new HashMap<>();
				customData.put("source", "Settings");

				FeedbackActivity.startMeForResult(getActivity(), 9103, "General Feedback", customData);
			}
		};

		TextView feedback = root.findViewById(R.id.settings_send_feedback_button);
		feedback.setOnClickListener(sendFeedbackClick);

		View.OnClickListener supportClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String supportURL;
				// A support URL from the loaded config wins. When the config or its URL is null,
				// the packaged support_url string is used instead.
				AppConfig.NorlaToConfig norlaToConfig = AppConfigManager.getInstance().getConfig();
				if (norlaToConfig != null && norlaToConfig.getSupportUrl() != null) {
					supportURL = norlaToConfig.getSupportUrl();
				} else {
					supportURL = getString(R.string.support_url);
				}

				AnalyticsManager.getInstance().track("Settings - Support Link");
				WebViewActivity.startMe(getActivity(), supportURL, R.string.settings_support);
			}
		};

		TextView support = root.findViewById(R.id.settings_support_button);
		support.setOnClickListener(supportClick);

		TextView version = root.findViewById(R.id.version_number);
		// Guarded because the layout may lack the version view.
		if (version != null) {
			version.setText(getString(R.string.app_version, CoreApplication.getVersionName()));
		}

		// Used jump to specific section from a deep link.
		scrollView = root.findViewById(R.id.scroll_view);
		// Its direct children are the section containers that scrollToSetting searches by id.
		contentContainer = root.findViewById(R.id.settings_fragment_container);

		// Buttons
		View.OnClickListener openPrivacyPolicyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url;
				// Same fallback as the support link, with privacy_policy_url as the packaged
				// default.
				AppConfig.NorlaToConfig norlaToConfig = AppConfigManager.getInstance().getConfig();
				if (norlaToConfig != null && norlaToConfig.getPrivacyPolicyUrl() != null) {
					url = norlaToConfig.getPrivacyPolicyUrl();
				} else {
					url = getString(R.string.privacy_policy_url);
				}

				WebViewActivity.startMe(getActivity(), url, R.string.settings_privacy_policy);
			}
		};

		TextView privacyPolicy = root.findViewById(R.id.settings_privacy_policy_button);
		privacyPolicy.setOnClickListener(openPrivacyPolicyClickListener);

		final TextView exportDataButton = root.findViewById(R.id.settings_export_data_button);
		final TextView deleteAccountButton = root.findViewById(R.id.settings_delete_account_button);
		// The export and deletion buttons are shown and wired only once a non-null config arrives
		// whose data permissions allow them, and nothing here hides them again. Each one only
		// opens an informational dialog with a no-op Got it button, under the tag that onCreate
		// looks for after a restore.
		AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
			@Override
			public void onConfigLoaded(final AppConfig config) {
				AppConfig.DataPermissions permissions = config != null ? config.getDataPermissions() : null;

				if (config != null) {
					if (permissions.isDataExportEnabled()) {
						exportDataButton.setVisibility(View.VISIBLE);
						exportDataButton.setOnClickListener(v -> {
							new AnalyticsManager.ViewActionEvent("Settings - Data Export - Tapped").send();
							AlertDialogFragment alertFragment = new AlertDialogFragment.AlertBuilder().setMessageId(R.string.export_data_dialog_message)
									.setPositiveButton(R.string.got_it, new AlertDialogFragment.NoOpClickListener())
									.build();
							alertFragment.show(getFragmentManager(), "TAG_DIALOG_EXPORT_DATA");
						});
					}

					if (permissions.isAccountDeletionEnabled()) {
						deleteAccountButton.setVisibility(View.VISIBLE);
						deleteAccountButton.setOnClickListener(v -> {
							new AnalyticsManager.ViewActionEvent("Settings - Account Deletion - Tapped").send();
							AlertDialogFragment alertFragment = new AlertDialogFragment.AlertBuilder().setMessageId(R.string.account_deletion_dialog_message)
									.setPositiveButton(R.string.got_it, new AlertDialogFragment.NoOpClickListener())
									.build();
							alertFragment.show(getFragmentManager(), "TAG_DIALOG_ACCOUNT_DELETION");
						});
					}
				}
			}

			// A failed load leaves both data buttons as the layout defines them.
			@Override
			public void onConfigFailed(AppConfig config, Exception error) {
			}
		});

		// Scroll to the requested section once the child Fragments have been added.
		if (isKnownSetting(appPath)) {
			// The 750 ms delay lets the 300 ms batch of sections be added first. selectSection
			// also records the path and forwards it to the Services child.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					selectSection(appPath);
				}
			}, 750);
		}

		// Send logs if QA build type.
		if (AppConstants.BUILD_TYPE == BuildType.QA) {

			View.OnClickListener sendLogsClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getTasks().execute(new PrepareLogsTask(), sendLogsCallback);
				}
			};

			final TextView mailLogs = root.findViewById(R.id.settings_send_logs_button);
			TextViewUtils.compensateFontScale(getContext(), mailLogs, feedback, support, privacyPolicy);
			mailLogs.setVisibility(View.VISIBLE);
			mailLogs.setOnClickListener(sendLogsClickListener);

			View.OnClickListener openDebugMenuClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DebugActivity.startMe(getActivity());
				}
			};

			View debugMenu = root.findViewById(R.id.settings_debug_button);
			debugMenu.setVisibility(View.VISIBLE);
			debugMenu.setOnClickListener(openDebugMenuClickListener);
		}

		// Get the ActionBar
		Toolbar toolbar = root.findViewById(R.id.toolbar);
		NorlaToActivity activity = getNorlaToActivity();
		// The fragment's own Toolbar is installed as the activity's action bar, and the Up arrow
		// is enabled only if that yields an ActionBar.
		activity.setSupportActionBar(toolbar);
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void selectSection(final String appPath) {
		super.selectSection(appPath);
		// Stores the new path so it becomes the current target. It scrolls only for paths that
		// Setting recognises, but forwards every path, known or not, to each
		// ServicesSettingsFragment child.
		this.appPath = appPath;
		if (isKnownSetting(appPath)) {
			scrollToSetting(appPath);
		}

		// Propagate path to child Fragments.
		if (!getChildFragmentManager().isDestroyed()) {
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment instanceof ServicesSettingsFragment) {
						((ServicesSettingsFragment) fragment).handleAppPath(appPath);
					}
				}
			}
		}
	}

	/**
	 * Resolves the section by trying the path with the app root prepended first, then the bare
	 * path. Nothing happens before the view exists or before that section's child fragment has
	 * been added under its tracking id.
	 */
	private void scrollToSetting(String appPath) {
		// The View has not been created yet.
		if (scrollView == null) {
			return;
		}

		Setting setting = Setting.fromPath(AppPaths.getAppRoot() + appPath);
		if (setting == null) {
			setting = Setting.fromPath(appPath);
		}

		if (setting == null) {
			return;
		}

		final String trackingId = setting.getTrackingId();

		// Scroll to correct section.
		Fragment fragment = getChildFragmentManager().findFragmentByTag(trackingId);
		if (fragment != null) {
			View fragmentView = fragment.getView();
			Logger.log("Settings", "Fragment: " + fragmentView);
			// Only direct children of contentContainer are compared with the section's container
			// id. The scroll waits for layout so that getTop gives the child's laid-out offset.
			for (int i = 0; i < contentContainer.getChildCount(); i++) {
				View child = contentContainer.getChildAt(i);

				if (child != null && child.getId() == sectionContainerIds.get(trackingId)) {
					final View finalChild = child;
					ViewUtils.runWhenLaidOut(child, new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, finalChild.getTop());
						}
					});
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, not once per creation.
		new AnalyticsManager.ViewActionEvent("Settings - Presented").send();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.f_settings, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didHandle;
		switch (item.getItemId()) {
			// Only logout is handled here; every other item falls through to the superclass.
			case R.id.menu_logout:
				logout();
				didHandle = true;
				break;
			default:
				didHandle = super.onOptionsItemSelected(item);
		}

		return didHandle;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Hide the soft keyboard.
		View focusView = getActivity().getCurrentFocus();
		if (focusView != null) {
			ViewFocusHelper.hideKeyboard(getActivity(), focusView);

		}

		// Cancels every pending staggered add, reload and deep-link scroll, since they capture
		// this fragment and its views.
		handler.removeCallbacksAndMessages(null);
	}

	private void logout() {
		ApplicationState.getInstance().logout();
	}

	/**
	 * Mirrors the two-step lookup in scrollToSetting but needs no view, so it can be tested before
	 * the posted additions run. A path under the auth callback counts as Services.
	 */
	private static boolean isKnownSetting(String appPath) {
		Setting setting = Setting.fromPath(AppPaths.getAppRoot() + appPath);
		if (setting == null) {
			setting = Setting.fromPath(appPath);
		}

		return setting != null;
	}
}
