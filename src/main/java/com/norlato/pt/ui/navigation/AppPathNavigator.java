/*
 * Turns path strings into ACTION_VIEW intents and starts them. Every public open method funnels
 * into openPathWithFlagsAndExtras, which logs the call, sends billing paths to the app's store
 * page, and otherwise builds the intent with the caller's flags and extras and launches it through
 * a one-step Builder that adds CLEAR_TOP and NEW_TASK. If nothing handles the intent, the home
 * path is opened the same way. openPathForResult is a separate route that starts an intent from a
 * fragment for a result, and only when an activity resolves it. Builder queues URL and intent
 * steps and runs them in order.
 */
package com.norlato.pt.ui.navigation;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norlato.core.logging.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class AppPathNavigator {

    private static final String TAG = "AppPathManager";

    public static void openPath(final Context context, final String path) {
        openPathWithFlagsAndExtras(context, path, 0, null);
    }

    public static void openPathWithFlags(final Context context, final String path, final int startFlags) {
        openPathWithFlagsAndExtras(context, path, startFlags, null);
    }

    public static void openPathWithExtras(final Context context, final String path, final Bundle extras) {
        openPathWithFlagsAndExtras(context, path, 0, extras);
    }

    public static void openPathWithFlagsAndExtras(final Context context, final String path, final int startFlags, final Bundle extras) {
        logPath(path, startFlags, extras);

        // A null path only gets logged; a billing path ends here once the store is opened.
        if (path != null && !openInStore(context, path)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            // 0 means no extra flags are added.
            if (startFlags != 0) {
                intent.addFlags(startFlags);
            }
            if (extras != null) {
                intent.putExtras(extras);
            }

            final Builder builder = new Builder();
            try {
                // CLEAR_TOP and NEW_TASK are added on top of the caller's flags; NEW_TASK allows
                // starting from a non-activity context.
                builder.addIntent(intent, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).launch(context);
            } catch (ActivityNotFoundException e) {
                // If no activity handles the path, the home path is opened instead, with no flags
                // or extras.
                openPath(context, AppPaths.getHome());
            }
        }
    }

    public static void openIntent(final Context context, final Intent intent) {
        if (intent != null) {
            // The data's whole URI is passed on, so the app path resolves to its screen; the
            // intent's own action and component are dropped.
            final Uri data = intent.getData();
            // A missing data URI gives a null path, so only the log line is written and nothing is
            // launched.
            openPathWithFlagsAndExtras(context, data != null ? data.toString() : null, intent.getFlags(), intent.getExtras());
        }
    }

    /**
     * Billing paths open the app's page in the store instead.
     *
     * @return whether or not the store was opened
     */
    private static boolean openInStore(final Context context, final String path) {
        boolean storeOpened = false;

        // Matches only whole strings through Objects.equals: "/settings/billing/" matches, but
        // "/settings/billing?tab=1" does not.
        for (final String urlToMatch : AppPaths.getBillingPaths()) {
            if (Objects.equals(path, urlToMatch)) {
                final String packageName = context.getPackageName();
                try {
                    // The store app's scheme is tried first; if no app handles it, the same page
                    // is opened as a web URL.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (final ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                storeOpened = true;
                break;
            }
        }

        return storeOpened;
    }

    private static void logPath(final String path, final int startFlags, final Bundle extras) {
        String message;
        // Flags and extras are appended only when present; for example, path "p" with flags
        // 268435456 and no extras logs "handlePath path: p, startFlags: 268435456". Locale.US
        // keeps the digits ASCII.
        if (startFlags != 0 || extras != null) {
            message = String.format(
                    "handlePath path: %s%s",
                    path,
                    String.format(
                            "%s%s",
                            (startFlags != 0 ? (String.format(Locale.US, ", startFlags: %d", startFlags)) : ""),
                            (extras != null ? (String.format(", extras: %s", extras)) : ""))
            );
        } else {
            message = String.format("handlePath path: %s", path);
        }
        // The built message goes in as an argument to "%s", so any percent signs in the path or
        // extras are not read as format codes.
        Logger.log(TAG, "%s", message);
    }

    /**
     * Unlike the open methods, this route does no store check, adds no CLEAR_TOP or NEW_TASK flags
     * and has no home fallback.
     */
    public static void openPathForResult(final Fragment fragment, final String path, final int requestCode, final Bundle extras) {
        Logger.log(TAG, "handlePath path: %s", path);

        if (path != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            if (extras != null) {
                intent.putExtras(extras);
            }

            startIntentForResult(fragment, intent, requestCode);
        }
    }

    private static void startIntentForResult(final Fragment fragment, final Intent intent, final int requestCode) {
        if (fragment != null && fragment.getActivity() != null) {
            // The intent is resolved first; if no activity resolves it, nothing is started, so no
            // ActivityNotFoundException is thrown here, and the result goes to the fragment's
            // onActivityResult.
            final ComponentName componentName = intent.resolveActivity(fragment.getActivity().getPackageManager());
            Logger.log(TAG, "startActivityForResult with Intent: %s, ComponentName: %s", intent, componentName);

            if (componentName != null) {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Allows the sequential opening of multiple paths and intents
     */
    public static final class Builder {

        /**
         * Steps run in the order they were added.
         */
        private List<Step> steps;

        public Builder() {
            steps = new LinkedList<>();
        }

        public Builder addUrl(final String url) {
            return addUrlWithFlags(url, 0);
        }

        public Builder addUrlWithFlags(final String url, final int flags) {
            steps.add(new UrlAction(url, flags));
            return this;
        }

        public Builder addIntent(final Intent intent, final int flags) {
            steps.add(new IntentAction(intent, flags));
            return this;
        }

        /**
         * Steps run one after another; an exception thrown by one step stops the steps after it.
         */
        public void launch(final Context context) {
            for (final Step step : steps) {
                step.perform(context);
            }
        }


        private abstract class Step<T> {

            protected final T value;
            protected final int flags;
            /**
             * Both step types pass null here, so extras is always null as built by this class.
             */
            protected final Bundle extras;

            protected Step(final T value, final int flags, final Bundle extras) {
                this.value = value;
                this.flags = flags;
                this.extras = extras;
            }

            protected abstract void perform(final Context context);
        }

        private class UrlAction extends Step<String> {

            public UrlAction(final String value, final int flags) {
                super(value, flags, null);
            }

            @Override
            protected void perform(final Context context) {
                // URL steps go back through openPathWithFlagsAndExtras, so they get logging, the
                // store check and the CLEAR_TOP and NEW_TASK flags.
                openPathWithFlagsAndExtras(context, value, flags, extras);
            }
        }

        private class IntentAction extends Step<Intent> {

            private IntentAction(final Intent value, final int flags) {
                super(value, flags, null);
            }

            @Override
            protected void perform(final Context context) {
                // addFlags ORs the flags into the caller's own Intent object, so the caller sees
                // the change.
                if (flags != 0) {
                    value.addFlags(flags);
                }
                // The Bundle goes to startActivity's options parameter, not to the intent's
                // extras.
                context.startActivity(value, extras);
            }
        }
    }
}
