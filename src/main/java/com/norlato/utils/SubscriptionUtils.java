/*
 * Turns a package name into a store intent and starts it, falling back from the market: scheme to
 * the web store address when no app handles the first. The rating entry point follows the same
 * two-step path but starts for a result on a fragment, and the subscription page falls back to
 * this app's own store listing.
 */
package com.norlato.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Opens the store pages: the app's listing, another package's listing, the rating page and the
 * subscription management page.
 */
public final class SubscriptionUtils
{
	private SubscriptionUtils()
	{
	}

	/**
	 * Opens this app's page in the store.
	 */
	public static void openStorePage(Context context)
	{
		// Uses the running app's own package, so this always opens this app's listing.
		openStorePage(context, context.getPackageName());
	}

	/**
	 * Opens the store page of packageName. The market: scheme is tried first; if no app handles
	 * it, the web store page for the same package is opened.
	 */
	public static void openStorePage(Context context, String packageName)
	{
		// A null context or package name returns without starting anything, so callers need no
		// checks of their own.
		if (context == null || packageName == null)
		{
			return;
		}
		try
		{
			context.startActivity(createMarketIntent(packageName));
		}
		catch (ActivityNotFoundException e)
		{
			// The web attempt is not wrapped, so if nothing handles it either its
			// ActivityNotFoundException reaches the caller.
			context.startActivity(createWebStoreIntent(packageName));
		}
	}

	/**
	 * Same as {@link #openStorePage(Context, String)}.
	 */
	public static void openPlayStore(Context context, String packageName)
	{
		openStorePage(context, packageName);
	}

	/**
	 * Opens the store page where the user manages the subscriptions of this app.
	 */
	public static void openManageSubscription(Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		// The query carries this app's own package name, so the page is narrowed to this app's
		// subscriptions.
		Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName());
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (ActivityNotFoundException e)
		{
			// If nothing can show that page, this app's listing is opened instead through the same
			// market-then-web path.
			openStorePage(activity);
		}
	}

	/**
	 * Opens this app's store page for rating; the fragment gets requestCode in its
	 * onActivityResult when the user comes back.
	 */
	public static void openAppRating(Fragment fragment, int requestCode)
	{
		// A detached fragment has no context, so nothing is started.
		if (fragment == null || fragment.getContext() == null)
		{
			return;
		}
		String packageName = fragment.getContext().getPackageName();
		try
		{
			fragment.startActivityForResult(createMarketIntent(packageName), requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			// Both attempts use the same request code, so onActivityResult cannot tell which of
			// the two ran.
			fragment.startActivityForResult(createWebStoreIntent(packageName), requestCode);
		}
	}

	private static Intent createMarketIntent(String packageName)
	{
		// When no installed app handles this scheme, startActivity throws
		// ActivityNotFoundException, which every caller catches to switch to the web form.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	private static Intent createWebStoreIntent(String packageName)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
	}
}
