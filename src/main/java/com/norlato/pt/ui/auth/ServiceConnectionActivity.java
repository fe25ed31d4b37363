/*
 * Starts sign-in with an external service and captures where it redirects. startMeForResult opens
 * a Custom Tab if a browser that supports them exists. Otherwise it opens this WebView activity if
 * the system WebView is enabled and supported, or shows an alert. Inside the WebView, load and SSL
 * errors are sent to analytics. The first navigation to an app URI ends the activity with
 * RESULT_OK, carrying the code query parameter, the service key and the path. The Custom Tab
 * branch launches no activity for a result.
 */
package com.norlato.pt.ui.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.auth.Service;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.WebViewActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.utils.WebViewUtils;

public class ServiceConnectionActivity extends WebViewActivity
{
	private static final String EXTRA_TITLE_STRING = "EXTRA_TITLE_STRING";
	private static final String TAG = ServiceConnectionActivity.class.getSimpleName();

	/**
	 * Read from the intent in onCreate, then reported with analytics errors and echoed back in the
	 * result.
	 */
	String serviceKey;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This extra key is the one startMeForResult writes and the result intent repeats.
		serviceKey = getIntent().getStringExtra("ServiceConnector.SERVICE_KEY");

		setWebViewClient(new WebClient()
		{

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);

				final AnalyticsManager.EventBuilder b =
						new AnalyticsManager.EventBuilder("Service Connection Error");
				b.put("source", "Login Screen");
				b.put("service", serviceKey == null ? "Unknown" : serviceKey);
				b.put("errorCode", String.valueOf(errorCode));
				b.put("error", description == null ? "Unknown" : description);

				b.send();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				final AnalyticsManager.EventBuilder b =
						new AnalyticsManager.EventBuilder("Service Connection Error");
				b.put("source", "Login Screen");
				b.put("service", serviceKey == null ? "Unknown" : serviceKey);
				b.put("error", error.toString());

				b.send();
				// The analytics event is sent before the superclass handles the SSL error.
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
				boolean handled = false;
				Uri uri = Uri.parse(url);

				// Any URL that is not an app URI returns false, so the WebView loads it as usual.
				if (AppPaths.isAppUri(uri))
				{
					handled = true;

					// An app URI with no host is replaced by the home path, and the code and path
					// below are then read from that replacement.
					if (TextUtils.isEmpty(uri.getHost()))
					{
						uri = Uri.parse(AppPaths.getHome());
					}

					Intent intent = new Intent();
					intent.putExtra("ServiceConnector.AUTH_CODE", uri.getQueryParameter("code"));
					intent.putExtra("ServiceConnector.SERVICE_KEY", serviceKey);
					intent.putExtra("ServiceConnector.PATH", uri.toString());

					// The caller receives these extras under its request code and RESULT_OK.
					setResult(RESULT_OK, intent);
					finish();
				}

				return handled;
			}
		});
	}

	@Override
	protected void initToolbar()
	{
		super.initToolbar();

		Intent intent = getIntent();
		String title = intent.getStringExtra(EXTRA_TITLE_STRING);

		// The connector's name becomes the title only when non-empty; otherwise the title set by
		// the superclass stays.
		if (!TextUtils.isEmpty(title))
		{
			android.support.v7.app.ActionBar ab = getSupportActionBar();

			if (ab != null)
			{
				ab.setTitle(title);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without calling super means no superclass menu items are added.
		return true;
	}

	/**
	 * With a fragment, the result goes to that fragment's onActivityResult; a null fragment is
	 * logged and nothing starts.
	 */
	public static void startMeForResult(@Nullable Fragment fragment, @NonNull Service connector, @NonNull String uri, int requestCode)
	{
		if (fragment == null)
		{
			Logger.error(TAG, "Unable to start ServiceConnectionActivity: fragment is null");
			return;
		}
		startMeForResult(fragment.getActivity(), fragment, connector, uri, requestCode);
	}

	/**
	 * Activity overload: passes a null fragment, so the result goes to the activity.
	 */
	public static void startMeForResult(@Nullable FragmentActivity activity, @NonNull Service connector,
		@NonNull String uri, int requestCode)
	{
		startMeForResult(activity, null, connector, uri, requestCode);
	}
	private static void startMeForResult(@Nullable FragmentActivity activity, @Nullable Fragment fragment, @NonNull Service connector,
		@NonNull String uri, int requestCode)
	{
		if (activity == null)
		{
			Logger.error(TAG, "Unable to start ServiceConnectionActivity: fragment is not attached to activity or " +
				"activity is null");
			return;
		}

		// Preference order: a Custom Tabs browser first, then the system WebView, then an alert
		// asking to enable one.
		if (WebViewUtils.hasCustomTabsBrowser(activity))
		{
			startCustomTab(activity, uri);
		}
		else if (WebViewUtils.isGoogleWebViewEnabled(activity))
		{
			// An enabled but unsupported WebView leads to an alert whose positive button opens the
			// store page for the WebView package.
			if (WebViewUtils.isWebViewVersionSupported(activity))
			{
				Intent intent = new Intent(activity, ServiceConnectionActivity.class);
				intent.putExtra("EXTRA_URL", uri);
				intent.putExtra("ServiceConnector.SERVICE_KEY", connector.getKey());
				intent.putExtra(EXTRA_TITLE_STRING, connector.getName());

				if (fragment != null)
				{
					fragment.startActivityForResult(intent, requestCode);
				}
				else
				{
					activity.startActivityForResult(intent, requestCode);
				}
			}
			else
			{
				new AlertDialogFragment.AlertBuilder()
						.setTitleId(R.string.web_view)
						.setMessageId(R.string.web_view_need_update)
						.setPositiveButton(R.string.web_view_update, new AlertDialogFragment.NoOpClickListener()
						{

							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								AppPathNavigator.openPath(activity, String.format("market://details?id=%s", "com.google.android.webview"));
							}
						})
						.setNegativeButton(R.string.cancel, new AlertDialogFragment.NoOpClickListener())
						.build()
						.showInManager(activity.getSupportFragmentManager());
			}
		}
		else
		{
			Logger.error(TAG, "Unable to start ServiceConnectionActivity: Custom Tabs and WebView are unavailable");

			// This alert has no buttons set here.
			new AlertDialogFragment.AlertBuilder()
					.setTitleId(R.string.web_view)
					.setMessageId(R.string.web_view_please_enable)
					.build()
					.showInManager(activity.getSupportFragmentManager());
		}
	}

	private static void startCustomTab(Activity activity, @NonNull String uri)
	{
		// Builds the tab with the primary colour, the page title, a share item and the same
		// animations on opening and on closing.
		CustomTabsIntent.Builder intentBuilder =
		new CustomTabsIntent.Builder();
		intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.primary));
		intentBuilder.setShowTitle(true);
		intentBuilder.addDefaultShareMenuItem();

		// Set the animations to use when opening the Custom Tab
		intentBuilder.setStartAnimations(activity, R.anim.fade_in_delayed, android.R.anim.fade_out);
		intentBuilder.setExitAnimations(activity, R.anim.fade_in_delayed, android.R.anim.fade_out);

		// Build the Custom Tabs Intent
		CustomTabsIntent customTabsIntent = intentBuilder.build();

		// Force the app that supports the correct custom tabs protocol
		customTabsIntent.intent.setPackage(WebViewUtils.getCustomTabsPackage(activity));

		// Keep the custom tab out of the recent apps list
		customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// Start the Custom Tabs Activity by passing the intent and the requested URI
		customTabsIntent.launchUrl(activity, Uri.parse(uri));
	}

}
