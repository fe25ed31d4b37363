/*
 * Base activity for the app's screens. In onCreate it makes sure the feed player is initialized,
 * sends the user to the splash screen when login, consent reaffirmation or an enabled settings
 * checkup is needed, and stops the session player service unless the subclass allows playback.
 * While resumed it listens for local logout, relogin and notification broadcasts, registers the
 * notice and achievement update listeners and a music state listener, and shows any pending
 * achievements and notifications; onPause undoes each registration. Every started activity
 * receives this activity's path as its parent path and fades in. Subclasses change the behavior
 * through the protected hook methods near the end.
 */
package com.norlato.pt.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.update.AchievementUpdate;
import com.norlato.api.domain.update.NoticeUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.domain.user.Achievement;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.music.MusicController;
import com.norlato.notifications.Notification;
import com.norlato.player.NorlatoSessionPlayerService;
import com.norlato.player.SessionNotificationManager;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;
import com.norlato.pt.ui.achievement.BadgesActivity;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.notice.PremiumNotices;
import com.norlato.pt.ui.onboarding.SplashActivity;
import com.norlato.pt.ui.onboarding.frontdoor.FrontDoorActivity;
import com.norlato.state.AppConfigManager;
import com.norlato.state.ApplicationState;
import com.norlato.state.NotificationManager;
import com.norlato.state.PendingUpdates;
import com.norlato.state.UpdatesManager;
import com.norlato.storage.assets.AssetsManager;
import com.norlato.tasks.TaskManager;
import com.norlato.tasks.TaskManagerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Common base Activity class.
 * Contains common System UI Properties and View Handling.
 */
public abstract class NorlaToBaseActivity extends AppCompatActivity implements Reloadable {

    protected static final String TAG_CONTENT_FRAGMENT = "CONTENT_FRAGMENT";

    /**
     * Extra key for the Uri of the launching screen. It is put on every intent started from here
     * and read back by getPath when the intent has no data.
     */
    public static final String EXTRA_PARENT_PATH = "PARENT_PATH";
    /**
     * onActivityResult calls reloadData only when this request code comes back with RESULT_OK.
     */
    public static final int SPLASH_REQUEST_CODE = 1000;

    /**
     * A task manager for this activity alone, separate from the application's. It runs between
     * onStart and onStop.
     */
    private final TaskManager taskManager = TaskManagerFactory.createDefaultManager();
    /**
     * Registered only while the activity is resumed. It opens the front door only for screens that
     * require an auth session.
     */
    private final IntentReceiverBase logoutReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(final Intent intent) {
            if (requiresAuthSession()) {
                FrontDoorActivity.startMe(NorlaToBaseActivity.this);
            }
        }
    };
    /**
     * Starts the splash screen for a result, so a successful relogin ends in reloadData.
     */
    private final IntentReceiverBase reloginReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(final Intent intent) {
            SplashActivity.startMeForResult(NorlaToBaseActivity.this, SPLASH_REQUEST_CODE);
        }
    };

    /**
     * Acknowledges the broadcast by sending the PENDING status with code 0 to the sender's
     * ResultReceiver, then shows the dialog if this screen accepts notifications. If either extra
     * is missing, nothing is sent or shown.
     */
    private final IntentReceiverBase notificationReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(final Intent intent) {
            final Notification notification = intent.getParcelableExtra("EXTRA_NOTIFICATION");
            if (notification != null) {
                final ResultReceiver receiver = intent.getParcelableExtra("EXTRA_RESULT_RECEIVER");
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("EXTRA_NOTIFICATION_STATUS",
                            NotificationManager.NotificationStatus.PENDING);
                    receiver.send(0, bundle);

                    // The PENDING status has already been sent even when this screen declines to
                    // show the notification.
                    if (willShowNotification(notification)) {
                        onNotificationReceived(notification);
                    }
                }
            }
        }
    };

    /**
     * The cast assumes that a listener for the NOTICE type only receives NoticeUpdate objects.
     * Updates that convert to a null notice are skipped.
     */
    protected final UpdatesManager.UpdateListener noticeUpdateListener = new UpdatesManager.UpdateListener(UpdateObjectType.NOTICE) {
        @Override
        public void onUpdates(List<Update> updates) {
            for (Update update : updates) {
                final Notice notice = ((NoticeUpdate) update).toNotice();
                if (notice != null && willShowNotice(notice)) {
                    PremiumNotices.handleNotice(NorlaToBaseActivity.this, notice);
                }
            }
        }
    };

    /**
     * When this screen does not show achievements, the updates are parked in PendingUpdates.
     * handlePendingAchievements picks them up on the next resume of a screen that does show them.
     */
    protected final UpdatesManager.UpdateListener achievementUpdateListener = new UpdatesManager.UpdateListener(UpdateObjectType.ACHIEVEMENT) {
        @Override
        public void onUpdates(List<Update> updates) {
            if (willShowAchievements()) {
                onAchievementsReceived(updates);
            } else {
                PendingUpdates.getInstance().addUpdates(updates);
            }
        }
    };

    /**
     * Stops music as soon as the controller connects unless the screen wants it. willPlayMusic
     * defaults to false, so screens that don't override it stop playback.
     */
    protected final MusicController.StateListenerAdapter musicConnectionListener = new MusicController.StateListenerAdapter() {
        @Override
        public void onConnected() {
            if (!willPlayMusic()) {
                MusicController.getInstance().stopPlayback();
            }
        }
    };

    /**
     * Both flags start as true, so the activity counts as paused and stopped until onResume and
     * onStart clear them.
     */
    private boolean isPaused = true;
    private boolean isStopped = true;

    public NorlaToBaseActivity() {
        // Runs at construction, before any lifecycle callback.
        AppLocale.applyLocaleOverride(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first call in the process has any effect.
        NorlaToApplication.getInstance().initFeedPlayer();

        // The activity still finishes creating itself; the splash screen is launched on top of it
        // for a result.
        if (requiresAuthSession() && !ApplicationState.getInstance().isLoggedIn()) {
            SplashActivity.startMeForResult(this, SPLASH_REQUEST_CODE);
        }

        // Consent reaffirmation goes straight to the splash screen. A settings checkup first waits
        // for the app config, and a failed config load is ignored.
        if (requiresConsentsAffirmation()) {
            final Set<GdprCategory> gdprCategories = ApplicationState.getInstance().getGdprCategories();
            if (gdprCategories.contains(GdprCategory.CONSENT_REAFFIRMATION)) {
                SplashActivity.startMeForResult(this, SPLASH_REQUEST_CODE);
            } else if (gdprCategories.contains(GdprCategory.SETTINGS_CHECKUP)) {
                AppConfigManager.getInstance().addListener(new AppConfigManager.ConfigListener() {
                    @Override
                    public void onConfigLoaded(final AppConfig appConfig) {
                        // A null config or a missing NorlaTo section counts as the checkup being
                        // disabled.
                        final AppConfig.NorlaToConfig norlaToConfig = appConfig != null ? appConfig.getNorlaToConfig() : null;
                        if (norlaToConfig != null && norlaToConfig.isSettingsCheckupEnabled()) {
                            SplashActivity.startMeForResult(NorlaToBaseActivity.this, SPLASH_REQUEST_CODE);
                        }
                    }

                    @Override
                    public void onConfigFailed(final AppConfig cachedConfig, final Exception error) {
                        // do nothing
                    }
                });
            }
        }

        // allowPlayingSession defaults to false, so every screen that doesn't override it stops
        // the session player service when it is created.
        if (!allowPlayingSession()) {
            stopService(new Intent(this, NorlatoSessionPlayerService.class));
        }
    }

    @Override
    public void startActivity(final Intent intent) {
        // Because getPath falls back to the inherited parent path, the path passes down a chain.
        // If A has data X and starts B, B gets X as its parent; B has no data, so its getPath
        // returns X and C gets X too.
        intent.putExtra(NorlaToBaseActivity.EXTRA_PARENT_PATH, getPath());
        super.startActivity(intent);

        // animate activity to fade in and fade out
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode, final Bundle options) {
        // Applies the same parent path tagging and fade to launches made through this overload.
        intent.putExtra(NorlaToBaseActivity.EXTRA_PARENT_PATH, getPath());
        super.startActivityForResult(intent, requestCode, options);

        // animate activity to fade in and fade out
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        // The fade also plays when the activity closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
        // Started only after super.onStart, and stopped again in onStop before the flag and super
        // call.
        taskManager.start(this);
    }

    @Override
    protected void onStop() {
        taskManager.stop();
        isStopped = true;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // These registrations last only while resumed; onPause removes each one.
        logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
        reloginReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_RELOGIN"));
        notificationReceiver.registerLocal(new IntentFilter("NotificationManager.ACTION_NOTIFICATION"));
        // The listeners are registered before the parked achievements are drained, so later
        // updates go to the listener while earlier ones come from PendingUpdates.
        registerForUpdates();
        handlePendingAchievements();
        handlePendingNotifications();
        handleForegroundNotifications();
        // Resuming any screen clears the asset and session notifications.
        AssetsManager.getInstance().cancelNotifications();
        SessionNotificationManager.cancelNotification(this);
        MusicController.getInstance().addStateListener(musicConnectionListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        logoutReceiver.unregisterLocal();
        reloginReceiver.unregisterLocal();
        notificationReceiver.unregisterLocal();
        unregisterFromUpdates();
        MusicController.getInstance().removeStateListener(musicConnectionListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and canceled results are left to super.
        if (requestCode == SPLASH_REQUEST_CODE && resultCode == RESULT_OK) {
            reloadData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // When this activity is the task root and has a declared parent, it starts the parent
            // with CLEAR_TOP and finishes. Otherwise it behaves as back. The item counts as
            // handled either way.
            case android.R.id.home: // up
                final Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (isTaskRoot() && upIntent != null) {
                    // This activity is the root of its task, so start the parent activity explicitly.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    finish();
                } else {
                    // Otherwise simply go back.
                    onBackPressed();
                }
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // If the fragment manager throws, the activity finishes through
        // supportFinishAfterTransition instead of crashing.
        try {

            super.onBackPressed();

        } catch (IllegalStateException exception) {
            // a fragment manager exception came up
            supportFinishAfterTransition();
        }
    }

    /**
     * Hands the parked achievement updates to onAchievementsReceived, but only on screens that
     * show achievements.
     */
    private void handlePendingAchievements() {
        if (willShowAchievements()) {
            List<Update> updates = PendingUpdates.getInstance().drainUpdates();
            onAchievementsReceived(updates);
        }
    }

    private void onNotificationReceived(final Notification notification) {
        AlertDialogFragment.AlertBuilder alertBuilder = new AlertDialogFragment.AlertBuilder();
        // An empty or null title falls back to the default title string.
        alertBuilder.setTitle(!TextUtils.isEmpty(notification.getTitle()) ? notification.getTitle() : getString(R.string.notification_default_title));
        alertBuilder.setMessage(notification.getMessage());
        // Both buttons remove the notification from the manager; only OK also opens its path, and
        // only when the path is not null.
        alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (notification.getPath() != null) {
                AppPathNavigator.openPath(this, notification.getPath());
            }
            NotificationManager.getInstance().removeNotification(notification);
        });
        alertBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> NotificationManager.getInstance().removeNotification(notification));
        AlertDialogFragment alertDialogFragment = alertBuilder.build();
        // The tag is the notification ID as text, which handlePendingNotifications parses back to
        // find stale dialogs.
        alertDialogFragment.show(getSupportFragmentManager(), String.valueOf(notification.getId()));
    }

    /**
     * First removes each dialog whose numeric tag NotificationManager reports as an available ID,
     * then shows a dialog for every current notification that this screen accepts.
     */
    private void handlePendingNotifications() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Iterates over a copy so that removing fragments can't disturb the loop.
        for (Fragment fragment : (fragments != null ? new ArrayList<>(fragments) : Collections.<Fragment>emptyList())) {
            try {
                // A tag such as "42" parses to 42, while a tag like "CONTENT_FRAGMENT" or a null
                // tag throws NumberFormatException and the fragment is skipped.
                int id = Integer.valueOf(fragment.getTag());
                if (NotificationManager.getInstance().isIdAvailable(id)) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            } catch (Exception e) {
                // not an alert dialog or it doesn't have a tag, just move on
            }
        }
        // Iterates over a copy because the dialog buttons remove entries from the manager's list.
        for (final Notification notification : new ArrayList<>(NotificationManager.getInstance().getNotifications())) {
            if (willShowNotification(notification)) {
                onNotificationReceived(notification);
            }
        }
    }

    private void handleForegroundNotifications() {
        // The default is -1, and only positive IDs are cancelled, so 0 is ignored as well.
        final int notificationId = getIntent().getIntExtra("EXTRA_NOTIFICATION_ID", -1);
        if (notificationId > 0) {
            NotificationManager.getInstance().cancelNotification(notificationId);
        }
    }

    /**
     * Null entries in the list are skipped.
     */
    private void registerForUpdates() {
        List<UpdatesManager.UpdateListener> listeners = getUpdateListeners();
        if (listeners != null) {
            for (UpdatesManager.UpdateListener listener : listeners) {
                if (listener != null) {
                    UpdatesManager.getInstance().addListener(listener);
                }
            }
        }
    }

    private void unregisterFromUpdates() {
        List<UpdatesManager.UpdateListener> listeners = getUpdateListeners();
        if (listeners != null) {
            for (UpdatesManager.UpdateListener listener : listeners) {
                UpdatesManager.getInstance().removeListener(listener);
            }
        }
    }

    protected final boolean isPaused() {
        return isPaused;
    }

    protected final boolean isStopped() {
        return isStopped;
    }

    public final TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public void reloadData() {
        // Forwards the reload only to fragments that are Reloadable, added and not detached.
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof Reloadable && fragment.isAdded() && !fragment.isDetached()) {
                    ((Reloadable) fragment).reloadData();
                }
            }
        }
    }

    /**
     * Default hook: screens may not play a session, so onCreate stops the player service.
     */
    protected boolean allowPlayingSession() {
        return false;
    }

    /**
     * Default hook: every screen needs a login unless it overrides this.
     */
    protected boolean requiresAuthSession() {
        return true;
    }

    /**
     * Default hook: every screen runs the consent checks in onCreate unless it overrides this.
     */
    protected boolean requiresConsentsAffirmation() {
        return true;
    }

    /**
     * Builds a new list on each call, but with the same two listener instances, so the removals in
     * onPause match the additions in onResume.
     */
    private List<UpdatesManager.UpdateListener> getUpdateListeners() {
        final List<UpdatesManager.UpdateListener> listeners = new ArrayList<>();
        listeners.add(noticeUpdateListener);
        listeners.add(achievementUpdateListener);
        return listeners;
    }

    /**
     * Default hook: every notification is shown unless a subclass filters it.
     */
    protected boolean willShowNotification(final Notification notification) {
        return true;
    }

    protected boolean willShowAchievements() {
        return true;
    }

    protected boolean willShowNotice(final Notice notice) {
        return true;
    }

    protected boolean willPlayMusic() {
        return false;
    }

    /**
     * Each update is cast to AchievementUpdate, and null achievements are dropped. The badges
     * screen opens only if at least one achievement is left.
     */
    protected void onAchievementsReceived(final List<Update> updates) {
        final ArrayList<Achievement> achievements = new ArrayList<>();
        for (final Update update : updates) {
            final Achievement achievement = ((AchievementUpdate) update).getObject();
            if (achievement != null) {
                achievements.add(achievement);
            }
        }
        if (!achievements.isEmpty()) {
            BadgesActivity.startMe(this, achievements);
        }
    }


    /**
     * Get the parent path for transition completion or the intent data if there isn't a parent path
     *
     * @return The path that launched this Activity or the Activity's path
     */
    private Uri getPath() {
        // Prefers the intent data, then the inherited parent path extra; the result is null when
        // neither is present.
        final Uri intentData = getIntent().getData();
        return intentData == null
                ? getIntent().getParcelableExtra(EXTRA_PARENT_PATH)
                : intentData;
    }
}
