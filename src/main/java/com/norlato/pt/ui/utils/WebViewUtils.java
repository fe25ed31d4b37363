package com.norlato.pt.ui.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.norlato.core.logging.Logger;
import com.norlato.core.ui.AlertDialogFragment.AlertBuilder;
import com.norlato.core.ui.AlertDialogFragment.DismissListener;
import com.norlato.core.ui.AlertDialogFragment.NoOpClickListener;
import com.norlato.pt.R;
import com.norlato.utils.SubscriptionUtils;

import java.util.ArrayList;
import java.util.List;

public final class WebViewUtils {

  public static boolean isWebViewAvailable(Context context) {
    // True if either a Custom Tabs browser exists or the system WebView package is enabled.
    return hasCustomTabsBrowser(context) || isGoogleWebViewEnabled(context);
  }

  public static boolean isGoogleWebViewEnabled(Context context) {
    // In legacy Android versions (before 21 and after 23) or on the N preview,
    // we can always use the WebView.
    // Otherwise we need to check that the "Android System WebView" is enabled by hand.
    if (isLegacyAndroid()) {
      return true;
    }

    try {
      ApplicationInfo info = context.getPackageManager()
        .getApplicationInfo("com.google.android.webview", 0);
      return info.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      // If the google webview hasn't been installed and has no enabled state.
      e.printStackTrace();
      // A missing package counts as unavailable.
      return false;
    }
  }

  private static boolean isLegacyAndroid() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
      Build.VERSION.SDK_INT > Build.VERSION_CODES.M ||
      (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && "N".equals(Build.VERSION.CODENAME));
  }

  private static boolean isCurrentWebViewGoogle() {
    // WebView.getCurrentWebViewPackage only exists from API 26, so older releases report false
    // here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return false;
    }
    PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
    if (currentWebViewPackage == null) {
      return false;
    } else {
      return TextUtils.equals(currentWebViewPackage.packageName, "com.google.android.webview");
    }
  }

  public static boolean isWebViewVersionSupported(Context context) {
    // On these releases, the version check is skipped unless the active WebView provider is the
    // system WebView package.
    if (isLegacyAndroid() && !isCurrentWebViewGoogle()) {
      return true;
    }

    PackageManager pm = context.getPackageManager();
    try {
      // Get the WebView version.
      String version = pm.getPackageInfo("com.google.android.webview", 0).versionName;
      int majorVersion;
      try {
        // Some examples of the version number are "57.0.0.0" or "57 0 0 0".
        // Splitting by "\\." fails for "57 0 0 0"
        // Splitting by " " fails for "57.0.0.0"
        majorVersion = parseMajorVersion(version, " ");
      } catch (NumberFormatException nfe) {
        majorVersion = parseMajorVersion(version, "\\.");
      }
      return majorVersion >= 59;
    } catch (Exception e) {
      Logger.warn("WebUtils", "Unable to determine Android System WebView version. Assuming it's new enough to support android.webkit.WebView without issues", e);
      // Any failure, including a missing package or an unparseable version on both splits, reports
      // the version as unsupported.
      return false;
    }
  }

  private static int parseMajorVersion(String version, String splitRegex) {
    String[] chunks = version.split(splitRegex);
    String majorVersionString = chunks[0];
    // Throws NumberFormatException when the leading chunk is not an integer, including an empty
    // version string.
    return Integer.valueOf(majorVersionString);
  }

  /**
   * Checks if there's a Browser that supports a CustomTabs Service intent installed and available.
   *
   * @param context the Context
   * @return true if there's a browser supporting CustomTabs.
   * @see #getCustomTabsPackage(Context)
   */
  public static boolean hasCustomTabsBrowser(Context context) {
    final String customTabsPackage = getCustomTabsPackage(context);
    return !TextUtils.isEmpty(customTabsPackage);
  }

  /**
   * Searches default browser and other known browsers for a CustomTabs Service intent. Preferring Chrome browser as a standard.
   *
   * @param context the Context
   * @return the recommended CustomTabs Package to use, or null if none available.
   */
  public static String getCustomTabsPackage(Context context) {
    PackageManager pm = context.getPackageManager();
    // Get default VIEW intent handler.
    Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
    ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(activityIntent, 0);
    String defaultViewHandlerPackageName = null;
    if (defaultViewHandlerInfo != null) {
      defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
    }

    // Get all apps that can handle VIEW intents.
    int getResolveAllFlag = PackageManager.MATCH_DEFAULT_ONLY;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // From API 23, MATCH_ALL lists every handler instead of only activities in the DEFAULT
      // category.
      getResolveAllFlag = PackageManager.MATCH_ALL;
    }
    List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(activityIntent, getResolveAllFlag);
    List<String> packagesSupportingCustomTabs = new ArrayList<>();
    for (ResolveInfo info : resolvedActivityList) {
      Intent serviceIntent = new Intent();
      serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
      serviceIntent.setPackage(info.activityInfo.packageName);
      // A browser only qualifies if the same package also exposes the Custom Tabs service.
      if (pm.resolveService(serviceIntent, 0) != null) {
        packagesSupportingCustomTabs.add(info.activityInfo.packageName);
      }
    }
    // The Samsung browser is never used for Custom Tabs.
    packagesSupportingCustomTabs.remove("com.sec.android.app.sbrowser");
    // Now packagesSupportingCustomTabs contains all apps that can handle both VIEW intents
    // and service calls.
    String preferredPackage;
    // Selection order: none gives null, and a single candidate wins outright. Next comes the
    // default browser, used only when it qualifies and no app claims specific hosts and paths.
    // After that, the fixed package list is checked in order.
    if (packagesSupportingCustomTabs.isEmpty()) {
      preferredPackage = null;
    } else if (packagesSupportingCustomTabs.size() == 1) {
      preferredPackage = packagesSupportingCustomTabs.get(0);
    } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
      && !hasSpecializedHandler(context, activityIntent)
      && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
      preferredPackage = defaultViewHandlerPackageName;
    } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) {
      preferredPackage = "com.android.chrome";
    } else if (packagesSupportingCustomTabs.contains("com.chrome.beta")) {
      preferredPackage = "com.chrome.beta";
    } else if (packagesSupportingCustomTabs.contains("com.chrome.dev")) {
      preferredPackage = "com.chrome.dev";
    } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) {
      preferredPackage = "com.google.android.apps.chrome";
    }
    // All remaining possibilities
    else {
      preferredPackage = null;
    }

    // Chrome releases before major version 48 are not used for Custom Tabs.
    if ("com.android.chrome".equals(preferredPackage)) {
      try {
        // Below 48 the method returns null, even if another candidate could have been chosen. A
        // version that cannot be read keeps the package.
        if (parseMajorVersion(pm.getPackageInfo(preferredPackage, 0).versionName, "\\.") < 48) {
          return null;
        }
      } catch (Exception e) {
        Logger.warn("WebUtils", "Unable to determine Chrome version. Assuming it's new enough to support Custom Tabs without issues", e);
      }
    }
    return preferredPackage;
  }


  public static void showWebViewUpdateDialog(final Context context, FragmentManager manager, DismissListener dismissListener) {
    new AlertBuilder()
      .setTitleId(R.string.web_view)
      .setMessageId(R.string.web_view_need_update)
      .setDismissListener(dismissListener)
      .setPositiveButton(R.string.web_view_update, new NoOpClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The update button opens the store listing for the system WebView package before
          // closing the dialog.
          SubscriptionUtils.openStorePage(context, "com.google.android.webview");
          dialog.dismiss();
        }
      })
      .setNegativeButton(R.string.cancel, new NoOpClickListener())
      .build()
      .showInManager(manager);
  }

  /**
   * Whether or not a specialized handler exists for the given intent.
   * @param context Context of the current Activity
   * @param i The intent to check the resolution of.
   * @return True if there are specialized handlers, false if no intent handling
   *
   * This method checks if there are any handlers on a device that resolve hosts and paths
   * specially (which is common for apps that care about deep links).
   */
  private static boolean hasSpecializedHandler(Context context, Intent i) {
    boolean handlerExists = false;
    try {
      PackageManager pm = context.getPackageManager();
      List<ResolveInfo> handlers = pm.queryIntentActivities(
        i, PackageManager.GET_RESOLVED_FILTER);
      if (handlers == null || handlers.size() == 0) {
        return false;
      }
      for (ResolveInfo resolveInfo : handlers) {
        IntentFilter filter = resolveInfo.filter;
        if (filter == null) continue;
        // Only filters that declare both a host authority and a path count as specialized.
        // Scheme-only browser filters are skipped.
        if (filter.countDataAuthorities() == 0 || filter.countDataPaths() == 0) continue;
        if (resolveInfo.activityInfo == null) continue;
        handlerExists = true;
      }
    } catch (RuntimeException e) {
      // On failure, the result reflects only the handlers examined before the exception.
      Logger.error("WebUtils", "Runtime exception while getting specialized handlers", e);
    }
    return handlerExists;
  }
}
