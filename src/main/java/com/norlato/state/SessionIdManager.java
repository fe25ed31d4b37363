/*
 * Keeps an in-memory session id, a new ObjectId string, which is created by start and again on
 * each logout or session-timeout broadcast. getSessionId returns null until start has run. The id
 * is not persisted, so each new process gets a fresh id once start runs.
 */
package com.norlato.state;

import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.core.broadcast.IntentReceiverBase;
import com.norlato.core.logging.Logger;
import com.norlato.core.utils.ObjectId;

public final class SessionIdManager {

    private final IntentReceiverBase logoutReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            resetSessionId();
        }
    };

    private final IntentReceiverBase timeoutReceiver = new IntentReceiverBase() {
        @Override
        protected void onIntentReceived(Intent intent) {
            resetSessionId();
        }
    };

    // Current session ID
    private String sessionId;

    public static SessionIdManager getInstance() {
        return InstanceHolder.instance;
    }

    private SessionIdManager() {
    }

    /**
     * Registers both receivers before creating the first id, so a logout or timeout that arrives
     * afterwards replaces it.
     */
    public synchronized void start() {
        logoutReceiver.registerLocal(new IntentFilter("ApplicationState.ACTION_LOGOUT"));
        timeoutReceiver.registerLocal(new IntentFilter("ACTION_SESSION_TIMEOUT"));
        resetSessionId();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    private synchronized void resetSessionId() {
        Logger.log("SessionIdManager", "Resetting Session ID...");
        // Synchronized like getSessionId, so readers always see the most recently assigned id.
        this.sessionId = new ObjectId().toString();
    }

    private static class InstanceHolder {
        public static final SessionIdManager instance = new SessionIdManager();
    }
}
