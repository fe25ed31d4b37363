/*
 * Holds the in-memory login session as a process-wide singleton: the auth response, the current
 * user, the notices and the GDPR categories. All methods except the GDPR accessors are
 * synchronized on the instance, so calls from different threads do not interleave. setAuthSession
 * and setUser are separate steps, and isLoggedIn becomes true only after both have stored non-null
 * values. logout shuts down playback, notifications, reminders and related services, clears the
 * session and then broadcasts ACTION_LOGOUT, while relogin drops only the user and auth session
 * and broadcasts ACTION_RELOGIN.
 */
package com.norlato.state;

import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.User;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.credentials.GoogleFitManager;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.session.player.PlayerRegistry;
import com.norlato.pt.ui.session.player.cast.CastService;
import com.norlato.storage.SecureStorage;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.user.GetCurrentUserTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApplicationState {

    // Auth Session
    private LoginResponse authSession;
    private User user;
    /**
     * Replaced as a whole by setAuthSession and appended to by addNotices.
     */
    private List<Notice> notices = new ArrayList<>();
    /**
     * The same set object is kept for the life of the instance, and setGdprCategories replaces its
     * contents rather than the reference, so views returned earlier by getGdprCategories show
     * later changes.
     */
    private Set<GdprCategory> gdprCategories = new HashSet<>();

    public static ApplicationState getInstance() {
        return InstanceHolder.instance;
    }

    private ApplicationState() {
    }

    /**
     * Registers a USER update listener with UpdatesManager; whenever it fires, the current user is
     * fetched with GetCurrentUserTask and the result is passed to setUser.
     */
    public synchronized void refreshUser() {
        // Make sure we are up to date
        UpdatesManager.getInstance().addListener(new UpdatesManager.UpdateListener(UpdateObjectType.USER) {
            @Override
            public void onUpdates(List<Update> updates) {
                GetCurrentUserTask task = new GetCurrentUserTask();
                NorlaToApplication.getInstance().getTaskManager().execute(task, new TaskListener<User>() {
                    @Override
                    protected void onSuccess(User user) {
                        super.onSuccess(user);
                        // setUser is synchronized, so it waits for any other synchronized call on
                        // this instance that is in progress.
                        setUser(user);
                    }
                });
            }
        });
    }

    public synchronized LoginResponse getAuthSession() {
        return authSession;
    }

    public synchronized void setAuthSession(LoginResponse authSession) {
        this.authSession = authSession;
        // The notices are copied into a new list so that later addNotices calls do not change the
        // response's own list; a null authSession throws NullPointerException here.
        this.notices = new ArrayList<>(authSession.getNotices());

        // Update Remember Token
        String name = "ApplicationState.KEY_REMEMBER_TOKEN";
        // The remember token is kept in SecureStorage under a fixed key, so it outlives this
        // object; clearSession writes null under the same key.
        SecureStorage.getInstance().saveEntry(name, authSession.getRememberToken());
    }

    public synchronized User getUser() {
        return user;
    }

    public synchronized void setUser(User user) {
        this.user = user;

        if (user != null) {
            // A null user leaves the stored distinct id unchanged.
            DistinctIdStorage.getInstance().setDistinctId(user.getDistinctId());
        }

        // Analytics receives an empty email when there is no user, and "Unknown" as gender when
        // the user or the user's gender is null.
        AnalyticsManager.getInstance().setSuperProperty("user_email", (user == null ? "" : user.getEmail()));
        //in case user's gender property is gone
        AnalyticsManager.getInstance().setSuperProperty("gender", (user == null) || (user.getGender()==null) ? "Unknown" : user.getGender().toString());

        // Broadcast User Change
        BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_USER_UPDATED"));
    }

    public synchronized List<Notice> getNotices() {
        // Read-only view over the live list rather than a copy, so later addNotices or
        // clearNotices calls show through it.
        return Collections.unmodifiableList(notices);
    }

    public synchronized void addNotices(List<Notice> notices) {
        this.notices.addAll(notices);
    }

    public synchronized void clearNotices() {
        notices.clear();
    }

    public Set<GdprCategory> getGdprCategories() {
        return Collections.unmodifiableSet(gdprCategories);
    }

    public void setGdprCategories(Set<GdprCategory> gdprCategories) {
        this.gdprCategories.clear();
        this.gdprCategories.addAll(gdprCategories);
    }

    public synchronized boolean isLoggedIn() {
        // User Session is valid as long as we have an Auth Session and a User
        return authSession != null && user != null;
    }

    /**
     * Called only from logout in this class; it removes the remember token as well as all
     * in-memory session data.
     */
    private synchronized void clearSession() {
        SecureStorage.getInstance().saveEntry("ApplicationState.KEY_REMEMBER_TOKEN", null);
        notices.clear();
        gdprCategories.clear();
        user = null;
        authSession = null;
    }

    public synchronized void logout() {
        // If no user session available, do nothing
        if (!isLoggedIn()) {
            // Returns early, so no teardown runs and no logout broadcast is sent when there is no
            // session.
            return;
        }

        // Create the Logout Intent Early
        Intent logoutIntent = new Intent("ApplicationState.ACTION_LOGOUT");
        // Always true at this point, because isLoggedIn has already required a non-null user.
        if (user != null) {
            // Include User ID
            logoutIntent.putExtra("ApplicationState.USER_ID", user.getId());
        }

        // Reset Coach Cache
        TrainerPlaceholder.getInstance().setTrainer(null);

        // Reset Selected Language
        AppLocale.clearSavedLanguage();

        // Disconnect Google Fit
        GoogleFitManager.getInstance().disconnect((GoogleFitManager.ResultCallback) null);

        // Clear Reminders
        ReminderManager.getInstance().cancelReminder();

        // Dismiss notifications and stop playback
        NotificationManagerCompat.from(NorlaToApplication.getInstance()).cancelAll();
        // stopService is called only when a CastService instance exists.
        if (CastService.getInstance() != null) CastService.stopService();
        PlayerRegistry.getInstance().clearPlayers();

        // Reset Session
        clearSession();

        // Send Broadcast that we have logged out
        BroadcastHelper.sendLocalBroadcast(logoutIntent);
    }

    /**
     * Unlike logout, this keeps the notices, the GDPR categories and the remember token and
     * touches no other service; isLoggedIn becomes false.
     */
    public synchronized void relogin() {
        user = null;
        authSession = null;
        BroadcastHelper.sendLocalBroadcast(new Intent("ApplicationState.ACTION_RELOGIN"));
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance lazily and exactly once.
     */
    private static class InstanceHolder {
        public static ApplicationState instance = new ApplicationState();
    }
}
