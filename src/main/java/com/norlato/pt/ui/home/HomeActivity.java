/*
 * Hosts a home screen where a dashboard fragment stays in place and at most one content fragment,
 * tagged CONTENT, is layered over it for other app paths. Each resume while logged in reads the
 * intent's data URI, looks its path up in SUPPORTED_PATHS and posts an add, replace or remove of
 * the content fragment. onCreate and onNewIntent flag the intent as new, and that flag decides
 * whether immediate navigation and in-place title or section updates happen. Bottom navigation
 * taps send analytics and route back in through AppPathNavigator. Back press removes the content
 * fragment before leaving the activity, and each logged-in resume also shows queued notices and
 * checks onboarding.
 */
package com.norlato.pt.ui.home;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.notice.Notice;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.file.ExternalStorageUnavailableException;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.FragmentUtils;
import com.norlato.credentials.GoogleFitManager;
import com.norlato.nfc.NfcController;
import com.norlato.pt.AppConstants;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.NorlaToActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.bottomnav.BottomNavItemView;
import com.norlato.pt.ui.home.dashboard.DashboardFragment;
import com.norlato.pt.ui.notice.NoticeDialogs;
import com.norlato.pt.ui.onboarding.OnboardingActivity;
import com.norlato.pt.ui.profile.ProfileFragment;
import com.norlato.pt.ui.programs.selection.ProgramsFragment;
import com.norlato.pt.ui.session.workouts.WorkoutsFragment;
import com.norlato.pt.ui.settings.root.SettingsFragment;
import com.norlato.state.ApplicationState;
import com.norlato.state.UserSavedState;
import com.norlato.storage.assets.AssetsManager;

import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends NorlaToActivity {

    public static final String TAG = "HomeActivity";

    /**
     * Marks an intent not yet handled by onResume; it is set in onCreate and onNewIntent and
     * removed on the next logged-in resume that has a URI and a user.
     */
    private static final String EXTRA_NEW_INTENT = "HomeActivity.EXTRA_NEW_INTENT";
    /**
     * Bundle key under which the intent's data URI survives recreation.
     */
    private static final String EXTRA_URI_PATH = "HomeActivity.EXTRA_URI_PATH";

    /**
     * Maps each exact app path to the fragment class that shows it, and a null class means the
     * path is handed to AppPathNavigator instead. Entries are put in order, so a path listed in
     * two groups keeps the class from the later put.
     */
    private static final Map<String, Class<? extends Fragment>> SUPPORTED_PATHS;

    // Stands for every /auth_callback/<secret>/<serviceKey> path, which keeps its query.
    private static final String AUTH_CALLBACK_PATH = "/auth_callback";

    static {
        SUPPORTED_PATHS = new HashMap<>();
        for (String path : AppPaths.getHomePaths()) {
            SUPPORTED_PATHS.put(path, DashboardFragment.class);
        }
        for (String path : AppPaths.getProgramsPaths()) {
            SUPPORTED_PATHS.put(path, ProgramsFragment.class);
        }
        for (String path : AppPaths.getCurrentUserPaths()) {
            SUPPORTED_PATHS.put(path, ProfileFragment.class);
        }
        for (String path : AppPaths.getSettingsPaths()) {
            SUPPORTED_PATHS.put(path, SettingsFragment.class);
        }
        // Only the bare prefix is stored here, and openAppPath matches every longer auth callback
        // path against this single entry.
        SUPPORTED_PATHS.put(AUTH_CALLBACK_PATH, SettingsFragment.class);
        for (String path : AppPaths.getBillingPaths()) {
            SUPPORTED_PATHS.put(path, null); // navigate here immediately
        }
        for (String path : AppPaths.getRoomsPaths()) {
            SUPPORTED_PATHS.put(path, WorkoutsFragment.class);
        }
    }

    private static final String TAG_DASHBOARD = "DASHBOARD";
    private static final String TAG_CONTENT = "CONTENT";

    private final NfcController nfcController = new NfcController();

    public static final int ON_ACTIVITY_RESULT_REQUEST_CODE_ONBOARDING = 1;

    private boolean needHandleResultOfOnboarding;

    /**
     * Recreates the activity on a local ACTION_APP_LANGUAGE_CHANGED broadcast; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private IntentReceiverBase languageChangeReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            recreate();
        }
    };

    private View.OnClickListener bottomNavItemClickHandler = v -> {
        final BottomNavItemView bottomNavItemView = (BottomNavItemView) v;

        switch (bottomNavItemView.getBottomNavItem()) {
            case DASHBOARD:
                new AnalyticsManager.ViewActionEvent("Navigation - Dashboard - Tapped").send();
                break;
            case ROOMS:
                new AnalyticsManager.ViewActionEvent("Navigation - Rooms - Tapped").send();
                break;
            case PROGRAMS:
                new AnalyticsManager.ViewActionEvent("Navigation - Programs - Tapped").send();
                break;
            case PROFILE:
                new AnalyticsManager.ViewActionEvent("Navigation - Profile - Tapped").send();
                break;
            default:
                break;
        }
        // Builds "<first scheme>://app<first item path>", so a tap is routed like any external
        // link rather than by swapping fragments directly.
        final String path = AppConstants.URL_SCHEMES[0] + "://app" + bottomNavItemView.getBottomNavItem().getUriPaths()[0];
        AppPathNavigator.openPath(v.getContext(), path);
    };

    // *********************************************************************************************
    // Overridden Methods
    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nfcController.enable(this);
        nfcController.setAppRecordEnabled(true);

        languageChangeReceiver.registerLocal(new IntentFilter("ACTION_APP_LANGUAGE_CHANGED"));

        Intent intent = getIntent();
        // Flags the launch intent as new so the first qualifying onResume handles its path as new.
        intent.putExtra(EXTRA_NEW_INTENT, true);

        setIntent(intent);

        /**
         * Add the dashboard fragment right away.
         */
        FragmentUtils.add(
                getSupportFragmentManager(), TAG_DASHBOARD, new DashboardFragment(),
                R.id.dashboard_content, false);

        // Starts the bottom navigation on the home path, and later path changes update it through
        // setCurrentPath.
        getBottomNavigationView().setCurrentPath(AppPaths.getHome());
        getBottomNavigationView().setOnBottomNavItemClickListener(bottomNavItemClickHandler);
        enableBottomNav(true);

        cleanObsoleteMedia();
    }

    /**
     * Starts onboarding for a result unless it is complete or a result from it was just handled.
     * The flag is cleared on every call, so it suppresses exactly one check; onActivityResult sets
     * it before the following onResume.
     */
    private void verifyOnboardingComplete() {
        if (!needHandleResultOfOnboarding && !UserSavedState.isOnboardingComplete()) {
            OnboardingActivity.startMeForResult(this, ON_ACTIVITY_RESULT_REQUEST_CODE_ONBOARDING);
        }
        needHandleResultOfOnboarding = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ApplicationState.getInstance().isLoggedIn()) {
            final Intent intent = getIntent();
            final Uri uri = intent.getData();

            // Without a user object the URI is left on the intent, so a later resume can route it.
            if ((uri != null) && (ApplicationState.getInstance().getUser() != null)) {

                final boolean isNewIntent = intent.getBooleanExtra(EXTRA_NEW_INTENT, false);
                // Removing the flag means later resumes with the same intent, such as returning
                // from another screen, route the path again with isNewIntent false.
                intent.removeExtra(EXTRA_NEW_INTENT);
                final String path = AppPaths.stripTrailingSlash(uri.getPath());
                // Only auth callback paths keep their encoded query, for example
                // "/auth_callback/a/b" with query "c=1" becomes "/auth_callback/a/b?c=1"; every
                // other path drops its query.
                openAppPath(path.startsWith(AUTH_CALLBACK_PATH + "/") && uri.getEncodedQuery() != null
                        ? path + "?" + uri.getEncodedQuery() : path, isNewIntent);
            }

            // Now show any pending interruptions
            showPendingNotices();

            // Runs after path routing and notices on every logged-in resume.
            verifyOnboardingComplete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        languageChangeReceiver.unregisterLocal();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only flags and stores the intent, because routing waits for the onResume that follows.
        intent.putExtra(EXTRA_NEW_INTENT, true);

        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the data URI is saved, and onRestoreInstanceState writes it back onto the current
        // intent so the next resume routes the path that was shown, including the home URI set by
        // onBackPressed.
        outState.putParcelable(EXTRA_URI_PATH, getIntent().getData());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        getIntent().setData((Uri) savedInstanceState.getParcelable(EXTRA_URI_PATH));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ON_ACTIVITY_RESULT_REQUEST_CODE_ONBOARDING:
                onActivityResultOnboarding(resultCode);
                break;
            default:
                // Any other request code is passed to GoogleFitManager.
                GoogleFitManager.getInstance().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void onActivityResultOnboarding(int resultCode) {
        // A non-OK result closes the home screen, since onboarding was not finished.
        needHandleResultOfOnboarding = true;
        if (resultCode != RESULT_OK) {
            finish();
        }
    }

    // *********************************************************************************************
    // Private Methods
    // *********************************************************************************************

    /**
     * Shows the screen registered for the given app path.
     *
     * @param uri         The app path to open
     * @param isNewIntent Whether the path came with a new intent
     */
    private void openAppPath(String uri, boolean isNewIntent) {
        // Stays null when nothing matches, when a null-class entry matches, or when the matching
        // screen is already showing.
        Runnable task = null;
        for (Map.Entry<String, Class<? extends Fragment>> entry : SUPPORTED_PATHS.entrySet()) {
            // An entry matches when it equals the path, or, for any path under "/auth_callback/",
            // when it is the bare auth callback key. For example "/auth_callback/s/k?q=1" matches
            // the "/auth_callback" entry and opens SettingsFragment, and the loop stops at the
            // first match.
            if (!uri.equals(entry.getKey()) && !(uri.startsWith(AUTH_CALLBACK_PATH + "/") && AUTH_CALLBACK_PATH.equals(entry.getKey()))) {
                continue;
            }
            Class<? extends Fragment> fragmentClass = entry.getValue();

            // Null-class paths are opened only for a new intent, so resuming again with the same
            // intent does not navigate twice; neither the current path nor any fragment changes.
            if (fragmentClass == null) {
                if (isNewIntent) {
                    AppPathNavigator.openPath(this, uri);
                }
                return;
            }

            final Fragment fragment;
            // Bottom navigation and the beam URI are updated before the fragment change is chosen.
            setCurrentPath(uri);

            if (fragmentClass == DashboardFragment.class) {
                // Dashboard paths only clear the content layer, because the dashboard stays
                // underneath.
                task = this::removeContentFragment;
                break;
            }

            fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
            // No live content fragment, so one is added over the dashboard.
            if ((fragment == null) || !fragment.isAdded() || fragment.isDetached()) {
                task = () -> addContentFragment(fragmentClass, uri);
                break;
            }

            // A different screen class replaces the current one, while the same class keeps its
            // existing instance.
            if (fragmentClass != fragment.getClass()) {
                task = () -> replaceContentFragment(fragmentClass, uri);
                break;
            }

            // The same screen is updated in place only for a new intent, so a plain resume leaves
            // its title and section alone.
            if ((fragment instanceof BaseFragment) && isNewIntent) {
                ((BaseFragment) fragment).setTitle(uri);
            }
            if ((fragment instanceof HomeContentFragment) && isNewIntent) {
                ((HomeContentFragment) fragment).selectSection(uri);
            }
            break;
        }

        if (task != null) {
            // The change is posted through ThreadRunner instead of running inside this call.
            ThreadRunner.post(task);
        }

    }

    private void setCurrentPath(String uri) {
        if (getBottomNavigationView() != null) {
            getBottomNavigationView().setCurrentPath(uri);
        }
        // The beam URI is the app root followed by the path, for example "<root>" and "/settings"
        // give "<root>/settings".
        nfcController.setBeamUri(Uri.parse(AppPaths.getAppRoot() + uri));
    }

    private void cleanObsoleteMedia() {
        // Scans only when AssetsManager reports the sync overdue, and unavailable storage is only
        // logged so onCreate carries on.
        if (AssetsManager.isSyncOverdue()) {
            try {
                AssetsManager.scanDeviceAssets();
            } catch (ExternalStorageUnavailableException e) {
                Logger.warn(TAG, "Unable to remove obsolete media assets due to %s", e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CONTENT);
        final boolean hasContentFragment = (fragment != null) && fragment.isAdded() && !fragment.isDetached();

        // A content screen that consumes back gets the first chance, and then nothing else
        // changes.
        final boolean consumed = hasContentFragment && (fragment instanceof HomeContentFragment) && ((HomeContentFragment)fragment).consumesBackPress();
        if (consumed) {
            return;
        }
        // Bottom navigation and the beam URI go back to the home path before the content fragment
        // is removed.
        setCurrentPath(Uri.parse(AppPaths.getHome()).getPath());
        if (hasContentFragment) {
            removeContentFragment();
            /*
            This is needed to avoid reinitialization of content fragment in onResume.
             */
            final Intent i = getIntent();
            i.setData(Uri.parse(AppPaths.getHome()));
            setIntent(i);
        } else {
            // With only the dashboard showing, back leaves as usual.
            super.onBackPressed();
        }
    }

    /**
     * Removes the content fragment and re-shows the dashboard in one faded transaction, flipping
     * their visibility hints. Does nothing when no content fragment exists.
     */
    private void removeContentFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment dashboard = fm.findFragmentByTag(TAG_DASHBOARD);
        final Fragment contentFragment = fm.findFragmentByTag(TAG_CONTENT);
        if (contentFragment != null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            transaction.remove(contentFragment);
            if (dashboard != null) {
                transaction.show(dashboard);
                dashboard.setUserVisibleHint(true);
            }
            transaction.commit();
            contentFragment.setUserVisibleHint(false);
        }
    }

    private void addContentFragment(Class<? extends Fragment> fragmentClass, String path) {
        try {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment dashboard = fm.findFragmentByTag(TAG_DASHBOARD);
            // newInstance needs a public no-argument constructor, and any failure here or in the
            // transaction is logged, not thrown.
            final Fragment newFragment = fragmentClass.newInstance();
            // The intent's extras become the fragment's arguments, with EXTRA_APP_PATH added so
            // the screen gets both the link extras and its path.
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("EXTRA_APP_PATH", path);
            newFragment.setArguments(bundle);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            transaction.add(R.id.dashboard_content, newFragment, TAG_CONTENT);
            if (dashboard != null) {
                transaction.hide(dashboard);
                dashboard.setUserVisibleHint(false);
            }
            // The commit is allowed even after state is saved, and executePendingTransactions
            // applies it now so the fragment is attached before its visible hint is set.
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
            newFragment.setUserVisibleHint(true);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    private void replaceContentFragment(Class<? extends Fragment> fragmentClass, String path) {
        try {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment prevFragment = fm.findFragmentByTag(TAG_CONTENT);
            final Fragment newFragment = fragmentClass.newInstance();
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("EXTRA_APP_PATH", path);
            newFragment.setArguments(bundle);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            // The old content is removed and the new one added in one transaction, so the
            // dashboard stays hidden throughout.
            if (prevFragment != null) {
                transaction.remove(prevFragment);
                prevFragment.setUserVisibleHint(false);
            }
            transaction.add(R.id.dashboard_content, newFragment, TAG_CONTENT);
            newFragment.setUserVisibleHint(true);
            transaction.commitAllowingStateLoss();
            fm.executePendingTransactions();
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
    }

    /**
     * Shows each queued notice as a dialog, then clears the queue so the next resume does not show
     * them again.
     */
    private void showPendingNotices() {
        for (Notice notice : ApplicationState.getInstance().getNotices()) {
            NoticeDialogs.showNotice(this, notice);
        }
        ApplicationState.getInstance().clearNotices();
    }

}
