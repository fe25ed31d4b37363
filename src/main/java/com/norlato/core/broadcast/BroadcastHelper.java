package com.norlato.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.norlato.core.CoreApplication;

/**
 * BroadcastHelper provides a quick interface for sending and receiving intents/broadcasts within the application (or globally, if necessary)
 */
public final class BroadcastHelper {

    // --- LOCAL BROADCASTS AND RECEIVERS ---

    /**
     * Sends an intent BROADCAST to the app (local broadcast only).
     */
    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(CoreApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Sends an intent BROADCAST to the app (local broadcast only) synchronously on the main thread.
     * When called from another thread, waits up to two seconds for delivery.
     */
    public static void sendLocalBroadcastSync(final Intent intent) {
        dispatchLocalBroadcastOnMain(intent);
    }

    /**
     * Registers for local intents.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(CoreApplication.getInstance()).registerReceiver(receiver, intentFilter);
    }

    /**
     * Stops listening for local broadcasts.
     */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(CoreApplication.getInstance()).unregisterReceiver(receiver);
    }


    // --- GLOBAL BROADCASTS AND RECEIVERS ---

    /**
     * Sends an intent BROADCAST to the system at large.
     */
    public static void sendGlobalBroadcast(Intent intent) {
        CoreApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Starts listening for system broadcasts.
     */
    public static void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        CoreApplication.getInstance().registerReceiver(receiver, intentFilter);
    }

    /**
     * Stops listening for system broadcasts.
     */
    public static void unregisterGlobalReceiver(BroadcastReceiver receiver) {
        CoreApplication.getInstance().unregisterReceiver(receiver);
    }

    private static void dispatchLocalBroadcastOnMain(final Intent intent) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // On the main thread the broadcast is delivered inline, with no posting or waiting.
            LocalBroadcastManager.getInstance(CoreApplication.getInstance())
             .sendBroadcastSync(intent);
        } else {
            final Object lock = new Object();
            final Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    LocalBroadcastManager.getInstance(CoreApplication.getInstance())
                     .sendBroadcastSync(intent);
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            };

            final Handler handler = new Handler(Looper.getMainLooper());

            // The lock is held across post and wait. The runnable cannot notify before wait
            // releases the lock, so the wake-up cannot be missed.
            synchronized (lock) {
                handler.post(runnable);
                try {
                    // This returns after 2000 ms even if delivery has not finished. An interrupt
                    // ends the wait early and is only printed.
                    lock.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
