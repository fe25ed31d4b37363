/*
 * Talks to an external single sign-on service over Messenger IPC on behalf of SplashActivity. Each
 * request is a Message sent to the bound service. Replies arrive on a private HandlerThread, have
 * their sender's signature checked where the platform reports the sender, and are passed to the
 * request's SsoCallback on the UI thread. Requests made while a bind is pending are queued and
 * sent right after the request that started the bind. Failing to find, bind or reach the service
 * is reported through the same callback as a bundle with an error message, and release unbinds and
 * stops the thread.
 */
package com.norlato.pt.ui.onboarding;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.norlato.api.UserApi2;
import com.norlato.api.domain.auth.SsoCredentials;

import java.util.ArrayList;
import java.util.List;

public class SsoManager {

    /**
     * Used for binding, package and signature checks, and posting replies to the UI thread.
     */
    private final SplashActivity activity;
    private ServiceConnection serviceConnection;
    private Messenger messenger;
    /**
     * Lives from the start of a bind until unbind; every request's reply handler runs on its
     * looper.
     */
    private HandlerThread handlerThread;
    // Requests made while a bind is still pending. Null when no bind is pending.
    private List<Pair<Message, SsoCallback>> pendingRequests;

    SsoManager(SplashActivity activity) {
        this.activity = activity;
    }

    /**
     * Carries no data; the reply bundle goes to the callback.
     */
    void requestCurrentProfile(final SsoCallback callback) {
        final Message message = Message.obtain();
        // Current profile request
        message.what = 2;
        sendOrBind(message, callback);
    }

    void requestAuthorization(SsoCredentials credentials, final SsoCallback callback) {
        final Message message = Message.obtain();
        // Authorization request
        message.what = 1;

        Bundle data = message.getData();
        data.putString("com.fitbit.serverinteraction.SsoService.EXTRA_CLIENT_ID", credentials.getFitbitClientId());
        data.putString("com.fitbit.serverinteraction.SsoService.EXTRA_STATE", credentials.getState());
        // Space-separated scope list sent to the service as it is.
        data.putString("com.fitbit.serverinteraction.SsoService.EXTRA_SCOPE", "activity heartrate location nutrition profile settings sleep social weight");
        // SplashActivity later compares the state set here with the state in the reply.
        data.putString("com.fitbit.serverinteraction.SsoService.EXTRA_REDIRECT_URI", UserApi2.getInstance().getFitbitCallbackUrl());

        sendOrBind(message, callback);
    }

    private void sendOrBind(final Message message, final SsoCallback callback) {
        Intent ssoServiceIntent;
        // A one-element array lets the anonymous connection set a flag that its disconnect handler
        // reads later.
        final boolean[] connected = new boolean[1];

        boolean bound = false;
        if (pendingRequests != null) {
            // A bind is still pending; the request is sent once it connects.
            pendingRequests.add(Pair.create(message, callback));
        } else if (serviceConnection != null && messenger != null && messenger.getBinder().pingBinder()) {
            sendMessage(message, callback);
        } else {
            // Clears any stale connection, thread and queue before a fresh bind.
            unbindSsoService();

            if ((ssoServiceIntent = findSsoServiceIntent()) != null) {
                // The thread starts before binding so that sendMessage can build reply handlers as
                // soon as the service connects.
                handlerThread = new HandlerThread("SSO Handler Thread");
                handlerThread.start();

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        connected[0] = true;
                        messenger = new Messenger(service);
                        // The request that started the bind goes first, then queued ones in the
                        // order they were added; setting the list to null afterwards marks the
                        // bind as finished.
                        sendMessage(message, callback);
                        if (pendingRequests != null) {
                            for (Pair<Message, SsoCallback> request : pendingRequests) {
                                sendMessage(request.first, request.second);
                            }
                            pendingRequests = null;
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Copied first because unbindSsoService sets pendingRequests to null.
                        final List<Pair<Message, SsoCallback>> waiting = pendingRequests;
                        unbindSsoService();
                        // Callbacks fail here only if the disconnect comes before any connection;
                        // after a connection, requests still in flight get no callback from this
                        // handler.
                        if (!connected[0]) {
                            callback.failWith("Failed to connect to service");
                            if (waiting != null) {
                                for (Pair<Message, SsoCallback> request : waiting) {
                                    request.second.failWith("Failed to connect to service");
                                }
                            }
                        }
                    }
                };

                try {
                    // BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY
                    bound = activity.bindService(ssoServiceIntent, serviceConnection, 129);
                    if (bound) {
                        // A non-null list marks the bind as pending for later sendOrBind calls.
                        pendingRequests = new ArrayList<>();
                    }
                } catch (SecurityException e) {
                    Log.e("FitbitSso", "Insufficient permission to access service", e);
                }
            }

            // Covers no matching service, a SecurityException and bindService returning false; no
            // queue is created in these cases.
            if (!bound) {
                callback.failWith("Failed to bind to service");
            }
        }
    }

    private void sendMessage(final Message message, final SsoCallback callback) {
        // A fresh reply Messenger per message ties each reply to its own callback; this needs
        // handlerThread to be running, which holds once a bind has started.
        message.replyTo = new Messenger(new Handler(handlerThread.getLooper(), createReplyCallback(callback)));

        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e("FitbitSso", "IPC failure.", e);

            // Reported as a failure bundle, so callers follow the same path as for a service
            // error.
            callback.failWith("IPC failure");
        }
    }

    private Intent findSsoServiceIntent() {
        Intent ssoServiceIntent;
        final String ssoServiceAction = "com.fitbit.serverinteraction.SsoService";

        ssoServiceIntent = new Intent(ssoServiceAction);
        final List<ResolveInfo> resolvedServices = activity.getPackageManager().queryIntentServices(ssoServiceIntent, 0);
        // Zero matches and several matches both give null, so an ambiguous lookup never binds.
        if (resolvedServices != null && resolvedServices.size() == 1) {
            ResolveInfo serviceInfo = resolvedServices.get(0);
            final String packageName = serviceInfo.serviceInfo.packageName;

            // Disallow binding to a service from this package.
            if (!activity.getPackageName().equals(packageName)) {
                // Check signatures for authenticity
                if (activity.getPackageManager().checkSignatures(activity.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
                    // Use an explicit intent for the resolved service.
                    ssoServiceIntent.setComponent(new ComponentName(packageName, serviceInfo.serviceInfo.name));
                    ssoServiceIntent.setPackage(packageName);
                } else {
                    ssoServiceIntent = null;
                }
            } else {
                ssoServiceIntent = null;
            }
        } else {
            ssoServiceIntent = null;
        }
        return ssoServiceIntent;
    }

    private Handler.Callback createReplyCallback(final SsoCallback callback) {

        return new Handler.Callback() {

            @Override
            public boolean handleMessage(final Message msg) {
                // Message.sendingUid exists only from Lollipop, so earlier versions accept replies
                // unchecked; from Lollipop on, the sender must share this app's signature.
                final boolean secure = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isSenderTrusted(msg);
                final Bundle data = msg.getData();
                // The check runs on the handler thread, while the callback always runs on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!secure) {
                            callback.failWith("Insecure response received");
                        } else if (data.containsKey("com.fitbit.serverinteraction.SsoService.EXTRA_ERROR_MESSAGE")) {
                            callback.onFailure(data);
                        } else {
                            callback.onSuccess(data);
                        }
                    }
                });

                // Returning true marks the reply as handled.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            private boolean isSenderTrusted(Message msg) {
                return activity.getPackageManager().checkSignatures(Process.myUid(), msg.sendingUid) == PackageManager.SIGNATURE_MATCH;
            }
        };
    }

    private void unbindSsoService() {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }

        if (handlerThread != null) {
            // quitSafely lets replies already due finish before the looper stops.
            handlerThread.quitSafely();
            handlerThread = null;
        }

        messenger = null;
        // Queued requests are dropped here without their callbacks being failed.
        pendingRequests = null;
    }

    /**
     * Called from SplashActivity's exitSsoProcess and onDestroy; a second call does nothing more,
     * because each field is checked for null.
     */
    void release() {
        unbindSsoService();
    }

    /**
     * onFailure receives both errors reported by the service and local ones built by failWith, and
     * both carry their text under the same key.
     */
    abstract static class SsoCallback {
        abstract void onSuccess(Bundle data);
        abstract void onFailure(Bundle data);

        /**
         * Private, so only SsoManager can build these failures.
         */
        private void failWith(String errorMessage) {
            Bundle data = new Bundle();
            data.putString("com.fitbit.serverinteraction.SsoService.EXTRA_ERROR_MESSAGE", errorMessage);
            onFailure(data);
        }
    }
}
