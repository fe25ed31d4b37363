/*
 * Tracks the current program session and the current freestyle session, plus a by-ID cache and a
 * locally set pending session, and sends local intents when the live sessions change. start wires
 * the triggers. Login refetches both sessions. Logout and language or locale changes clear the
 * cache. A program change refetches the program session, and a submitted session is dropped and
 * refetched. SESSION updates are routed by whether the session has a template or shell ID. Both
 * setters update the cache and then broadcast UPDATED or CHANGED, and the finish, abandon and
 * component methods stamp dates and queue results on SubmissionQueue.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.update.SessionUpdate;
import com.norlato.api.domain.update.Update;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.exception.NotFoundException;
import com.norlato.core.AppLocale;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.credentials.GoogleFitManager;
import com.norlato.player.PlayerStatus;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.ui.session.player.PlayerRegistry;
import com.norlato.tasks.BackoffRetryPolicy;
import com.norlato.tasks.TaskListener;
import com.norlato.tasks.sessions.CurrentProgramSessionTask;
import com.norlato.tasks.sessions.CurrentSessionTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class SessionManager {

    /**
     * Program session, meaning one with neither a template ID nor a session shell ID, as the
     * routing in start treats it.
     */
    private Session currentSession;
    /**
     * Session with a template or session shell ID, loaded through CurrentSessionTask.
     */
    private Session currentFreestyleSession;
    /**
     * Changed only through setPendingSession; the player checks below read this rather than
     * currentSession.
     */
    private Session pendingSession;
    /**
     * Keyed by session ID. updateCache and cacheSession fill it, getSession and finishSession read
     * it, and clearCache empties it.
     */
    private final Map<String, Session> sessionsById = new HashMap<>();

    public static SessionManager getInstance() {
        return SessionManagerHolder.instance;
    }

    private SessionManager() {
    }

    private final IntentReceiverBase loginReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            reloadSessions();
        }
    };

    private final IntentReceiverBase logoutReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            Logger.info("SessionManager", "Logout. Clear cached data.");
            clearCache();
        }
    };

    private final IntentReceiverBase sessionSubmittedReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            handleSessionSubmitted(intent.getStringExtra("SESSION_ID"));
        }
    };

    /**
     * Records the submitted session ID with GoogleFitManager. It is registered only while
     * submitListener reports a Google Fit connection.
     */
    private final IntentReceiverBase googleFitReceiver = new IntentReceiverBase("GoogleFit") {

        @Override
        protected void onIntentReceived(Intent intent) {
        GoogleFitManager manager = GoogleFitManager.getInstance();
        String sessionId = intent.getStringExtra("SESSION_ID");
        manager.recordSession(sessionId);
        }
    };

    private final IntentReceiverBase programChangedReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            fetchCurrentSession();
        }
    };

    private final IntentReceiverBase languageChangedReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            Logger.info("SessionManager", "Preferred language changed. Clear cached data.");
            clearCache();
        }
    };

    private final IntentReceiverBase localeChangedReceiver = new IntentReceiverBase() {

        @Override
        protected void onIntentReceived(Intent intent) {
            // Reacts only while the app language is unset and the resolved app language matches
            // the new system language; an explicit app choice ignores system changes.
            if (!AppLocale.isLanguageUnset()) return;

            Locale systemLocale = AppLocale.getSystemLocale();
            Locale appLocale = AppLocale.getAppLocale();
            String systemLanguage = systemLocale.getLanguage();
            String appLanguage = appLocale.getLanguage();
            if (Objects.equals(systemLanguage, appLanguage)) {
                Logger.info("SessionManager", "System locale changed. Clear cached data.");
                clearCache();
            }
        }
    };

    /**
     * Connecting registers googleFitReceiver and disconnecting unregisters it; a failed connection
     * leaves the registration as it was.
     */
    private final GoogleFitManager.GoogleFitListener submitListener = new GoogleFitManager.GoogleFitListener() {

        @Override
        public void onConnected() {
            googleFitReceiver.registerLocal(new IntentFilter("SubmitSessionTask.ACTION_SESSION_SUBMITTED"));
        }

        @Override
        public void onDisconnected() {
            googleFitReceiver.unregisterLocal();
        }

        @Override
        public void onConnectionFailed() {

        }
    };

    public void start() {
        loginReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGIN"));
        logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
        programChangedReceiver.registerLocal(new IntentFilter("ProgramManager.ACTION_PROGRAM_CHANGED"));
        languageChangedReceiver.registerLocal(new IntentFilter("ACTION_APP_LANGUAGE_CHANGED"));
        localeChangedReceiver.registerGlobal(new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

        IntentFilter filter = new IntentFilter();
        filter.addAction("SubmitSessionTask.ACTION_SESSION_SUBMITTED");
        // The same action also reaches googleFitReceiver while connected, so one submission both
        // refreshes state here and is recorded with Google Fit.
        sessionSubmittedReceiver.registerLocal(filter);

        GoogleFitManager.getInstance().addListener(submitListener);

        UpdatesManager.getInstance().addListener(new UpdatesManager.UpdateListener(UpdateObjectType.SESSION) {

            @Override
            public void onUpdates(List<Update> updates) {
                for (Update update : updates) {
                    SessionUpdate sessionUpdate = (SessionUpdate) update;
                    Session updatedSession = sessionUpdate.getObject();
                    if (updatedSession == null) {
                        continue;
                    }
                    // A session with a template or shell ID counts as freestyle. It causes a
                    // refetch unless it equals the current freestyle session and is neither
                    // completed nor abandoned. For example, an update equal to the current
                    // freestyle session but marked completed still refetches.
                    if ((updatedSession.hasTemplateId() || updatedSession.hasSessionShellId())
                        && (!updatedSession.equals(currentFreestyleSession)
                            || updatedSession.isCompleted() || updatedSession.isAbandoned())) {
                        fetchFreestyleSession();
                        continue;
                    }
                    // if session is from program and not current, we should fetch current program session
                    if (!updatedSession.hasTemplateId() && !updatedSession.hasSessionShellId()
                        && !updatedSession.equals(currentSession)) {
                        fetchCurrentSession();
                    }
                }
            }
        });
    }

    private synchronized void fetchFreestyleSession() {
        // The field is cleared without an intent, so on success the setter sees a null old value
        // and sends CHANGED even if the fetched session equals the previous one.
        currentFreestyleSession = null;

        BackoffRetryPolicy retryPolicy = new BackoffRetryPolicy();
        NorlaToApplication.getInstance().getTaskManager()
                .execute(new CurrentSessionTask().retryPolicy(retryPolicy), new TaskListener<Session>() {

            @Override
            public void onSuccess(Session freestyleSession) {
                super.onSuccess(freestyleSession);
                setCurrentFreestyleSession(freestyleSession);
            }

            @Override
            protected void onFailure(Exception e) {
                super.onFailure(e);
                // Only a not-found error stores null explicitly. If nothing set the field since
                // the fetch began, old and new are both null and no intent is sent. Other failures
                // leave the null set above.
                if (e instanceof NotFoundException) {
                    setCurrentFreestyleSession((Session) null);
                }
            }
        });
    }

    private synchronized void fetchCurrentSession() {
        // The same reset as the freestyle fetch, but with no failure handler, so a failed fetch
        // leaves currentSession null and sends no intent.
        currentSession = null;

        BackoffRetryPolicy retryPolicy = new BackoffRetryPolicy();
        NorlaToApplication.getInstance().getTaskManager()
                .execute(new CurrentProgramSessionTask().retryPolicy(retryPolicy), new TaskListener<SessionLoadResult>() {

            @Override
            public void onSuccess(SessionLoadResult session) {
                super.onSuccess(session);
                setCurrentSession(session.session);
            }
        });
    }

    /**
     * <p>Gets current active session.</p>
     *
     * @return    Current active session
     */
    public synchronized Session getCurrentSession() {
        return currentSession;
    }

    /**
     * <p>Sets current active session and sends an updated
     *    or changed intent.</p>
     *
     * @param session Active session, may be null
     */
    public synchronized void setCurrentSession(Session session) {
        // The cache is updated before broadcasting, so receivers that look the session up by ID
        // get the new instance. UPDATED means old and new are equal under equals, CHANGED means
        // they differ, and null to null sends nothing.
        Session oldSession = this.currentSession;
        this.currentSession = session;
        updateCache(oldSession, currentSession);
        if (oldSession != null || session != null) {
            if (Objects.equals(oldSession, session)) {
                Intent intent = new Intent("SessionManager.ACTION_CURRENT_SESSION_UPDATED");
                BroadcastHelper.sendLocalBroadcast(intent);
            } else {
                Intent intent = new Intent("SessionManager.ACTION_CURRENT_SESSION_CHANGED");
                BroadcastHelper.sendLocalBroadcast(intent);
            }
        }
    }

    /**
     * <p>Gets current active freestyle session.</p>
     *
     * @return  Current active freestyle session
     */
    public synchronized Session getCurrentFreestyleSession() {
        return currentFreestyleSession;
    }

    /**
     * <p>Sets current freestyle session and sends an updated
     *    or changed intent.</p>
     *
     * @param session Session, may be null
     */
    public synchronized void setCurrentFreestyleSession(Session session) {
        Session oldSession = currentFreestyleSession;
        this.currentFreestyleSession = session;
        // Same cache-then-broadcast rule as setCurrentSession, using the freestyle actions.
        updateCache(oldSession, currentFreestyleSession);

        if (oldSession != null || session != null) {
            if (Objects.equals(oldSession, session)) {
                Intent intent = new Intent("SessionManager.ACTION_CURRENT_FREESTYLE_SESSION_UPDATED");
                BroadcastHelper.sendLocalBroadcast(intent);
            } else {
                Intent intent = new Intent("SessionManager.ACTION_CURRENT_FREESTYLE_SESSION_CHANGED");
                BroadcastHelper.sendLocalBroadcast(intent);
            }
        }
    }

    /**
     * <p>Finds cached session by given ID.</p>
     *
     * @param sessionId ID to find session by
     * @return          Session instance found or null
     */
    public synchronized Session getSession(String sessionId) {
        return sessionsById.get(sessionId);
    }

    /**
     * <p>Caches given session instance.</p>
     *
     * @param session Session to cache
     */
    public synchronized void cacheSession(Session session) {
        // Null sessions and sessions without an ID are not cached.
        if (session != null && session.getId() != null) {
            sessionsById.put(session.getId(), session);
        }
    }

    /**
     * <p>Substitutes old session instance with a new one in cache.</p>
     *
     * @param oldSession    Session to substitute
     * @param newSession    Session to insert
     */
    private synchronized void updateCache(Session oldSession, Session newSession) {
        // When old and new are equal, the newer instance overwrites the entry under the old ID.
        // When they differ, only the new session is stored and the old one stays cached. A null
        // new session, or one without an ID, changes nothing.
        if (Objects.equals(oldSession, newSession)) {
            if (oldSession == null || oldSession.getId() == null) return;
            sessionsById.put(oldSession.getId(), newSession);
            return;
        }
        if (newSession == null || newSession.getId() == null) return;
        sessionsById.put(newSession.getId(), newSession);
    }

    private synchronized void clearCache() {
        // The fields are nulled directly, so logout and language changes send no CHANGED intents.
        sessionsById.clear();
        currentSession = null;
        currentFreestyleSession = null;
    }

    private synchronized void reloadSessions() {
        fetchCurrentSession();
        fetchFreestyleSession();
    }

    private synchronized void handleSessionSubmitted(String sessionId) {

        // The program session is checked first. A match is set to null, which sends CHANGED, is
        // refetched, and triggers an update poll. An ID matching neither session leaves everything
        // unchanged.
        if (currentSession != null && Objects.equals(currentSession.getId(), sessionId)) {
            setCurrentSession(null);
            fetchCurrentSession();
            UpdatesManager.getInstance().fetchUpdates();
        } else if (currentFreestyleSession != null
                    && Objects.equals(currentFreestyleSession.getId(), sessionId)) {
            setCurrentFreestyleSession(null);
            fetchFreestyleSession();
            UpdatesManager.getInstance().fetchUpdates();
        }
    }

    public synchronized void endFreestyleSession() {
        Session freeStyle = getCurrentFreestyleSession();
        // Ends the freestyle session by stamping an abandon date, not a complete date, and queuing
        // its result.
        completeSession(freeStyle);
    }

    private synchronized void completeSession(Session session){

        // The abandon date also acts as a guard: a session already abandoned is not queued again.
        if (session != null && session.getAbandonDate() == null) {
            session.setAbandonDate(new Date());
            SessionResult sessionResult = new SessionResult(session);
            SubmissionQueue.getInstance().enqueue(sessionResult);
        }
    }

    public void finishSession(Session session) {
        // An existing complete date blocks a second submission of the same session.
        if (session == null || session.getCompleteDate() != null) return;

        // The cached instance under this ID may be a different object from the argument, so it is
        // stamped as well; only the argument is queued.
        Session program = sessionsById.get(session.getId());
        if (program != null) {
            program.setCompleteDate(new Date());
        }
        session.setCompleteDate(new Date());

        SessionResult sessionResult = new SessionResult(session);
        SubmissionQueue.getInstance().enqueue(sessionResult);
    }

    public void completeComponent(SessionComponent component, Session session){
        if (session == null || component == null) {
            return;
        }

        // Nothing blocks repeats: each call overwrites the perform date and queues another result.
        component.setPerformDate(new Date());
        SubmissionQueue.getInstance().enqueue(new SessionComponentResult(session, component));
    }

    public Session getPendingSession() {
        return pendingSession;
    }

    public void setPendingSession(Session pendingSession) {
        this.pendingSession = pendingSession;
    }

    public boolean isCurrentSessionPlaying() {
        // Despite the variable name, this reads the pending session. It reports playing only for
        // an audio-coaching session that has a registered player with playWhenReady set.
        Session currentSession = SessionManager.getInstance().getPendingSession();
        if (currentSession == null || !currentSession.isAudioCoaching()) {
            return false;
        }
        PlayerStatus playerStatus = PlayerRegistry.getInstance().getPlayer(currentSession.getId());
        if (playerStatus == null) {
            return false;
        }
        return playerStatus.isPlayWhenReady();
    }

    public boolean hasActivePlayer() {
        Session currentSession = SessionManager.getInstance().getPendingSession();
        // Same conditions as isCurrentSessionPlaying, without the playWhenReady check.
        return currentSession != null
                && currentSession.isAudioCoaching()
                && null != PlayerRegistry.getInstance().getPlayer(currentSession.getId());
    }

    /**
     * Built once, on the first getInstance call, when the JVM initialises this holder class.
     */
    private static class SessionManagerHolder {
        public static SessionManager instance = new SessionManager();
    }
}
