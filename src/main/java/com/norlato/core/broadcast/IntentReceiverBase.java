package com.norlato.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norlato.core.threading.ThreadRunner;

/**
 * Wraps a BroadcastReceiver that forwards received intents to onIntentReceived, either directly or
 * through ThreadRunner when a dispatch name is given.
 *
 * <p/>
 * Usage:
 * <ol>
 * <li>Override onIntentReceived to handle receipt of intents.
 * <li>Call registerLocal and/or registerGlobal.
 * </ol>
 */
public abstract class IntentReceiverBase {
    /**
     * The same receiver serves both local and global registrations, so unregistering one side
     * leaves the other still delivering.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // This drops intents that arrive after both registrations were cleared.
            if (localRegistered || globalRegistered) {
                if (dispatchName == null) {
                    onIntentReceived(intent);
                } else {
                    // The posted callback runs later and can still fire after unregistering.
                    ThreadRunner.postOn(dispatchName, new Runnable() {

                        @Override
                        public void run() {
                            onIntentReceived(intent);
                        }
                    });
                }
            }
        }
    };

    /**
     * Volatile because onReceive reads these flags without taking the object lock.
     */
    private volatile boolean localRegistered = false;
    private volatile boolean globalRegistered = false;
    private final String dispatchName;

    /**
     * Creates an IntentReceiverBase; onIntentReceived, when called, will be called from the thread associated with
     * {@code dispatchName} via ThreadRunner
     *
     * @param dispatchName The name of the thread via which onIntentReceived will be called
     */
    public IntentReceiverBase(String dispatchName) {
        this.dispatchName = dispatchName;
    }

    /**
     * Creates an IntentReceiverBase without a thread; onIntentReceived will be called directly on the broadcast thread
     * upon receipt of the corresponding intent.
     */
    public IntentReceiverBase() {
        this(null);
    }

    /**
     * Starts listening for local broadcasts.
     */
    public synchronized void registerLocal(IntentFilter filter) {
        if (!localRegistered) {
            // The flag is set before registering, so an intent delivered during registration is
            // not dropped.
            localRegistered = true;
            BroadcastHelper.registerLocalReceiver(receiver, filter);
        }
    }

    /**
     * Stops listening for local broadcasts.
     */
    public synchronized void unregisterLocal() {
        if (localRegistered) {
            localRegistered = false;
            BroadcastHelper.unregisterLocalReceiver(receiver);
        }
    }

    /**
     * Starts listening for global broadcasts.
     */
    public synchronized void registerGlobal(IntentFilter filter) {
        if (!globalRegistered) {
            globalRegistered = true;
            BroadcastHelper.registerGlobalReceiver(receiver, filter);
        }
    }

    /**
     * Stops listening for global broadcasts.
     */
    public synchronized void unregisterGlobal() {
        if (globalRegistered) {
            globalRegistered = false;
            BroadcastHelper.unregisterGlobalReceiver(receiver);
        }
    }

    public boolean isStickyBroadcast() {
        // This reflects the broadcast currently being handled, so it is only meaningful from
        // within onIntentReceived.
        return receiver.isInitialStickyBroadcast();
    }

    /**
     * Subclasses must implement.
     *
     * @param intent The intent received
     */
    protected abstract void onIntentReceived(Intent intent);
}
