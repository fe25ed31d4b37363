// Part of the Play services stand-ins (Google Fit, Smart Lock's credentials API): a client for the real
// play-services-base GoogleApiClient that connects on the client's looper without Google Play services, and the
// pending result of a call that answers at once.
package com.google.android.gms.common.api;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A client that needs no service: connecting reports a successful binding, and the remote service request
 * that follows completes the connection.
 */
public class StandInClient implements Api.Client {
    private final String name;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private boolean connecting;
    private boolean connected;

    protected StandInClient(String name, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        this.name = name;
        this.handler = new Handler(looper);
        this.callbacks = callbacks;
    }

    /** Whether the service lets this client connect now; one it refuses fails with SIGN_IN_REQUIRED. */
    protected boolean allowed() {
        return true;
    }

    /** Called when the client has connected, before its callbacks hear of it. */
    protected void onConnected() {
    }

    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    boolean allowed = allowed();
                    connecting = allowed;
                    progress.onReportServiceBinding(allowed ? ConnectionResult.RESULT_SUCCESS
                            : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    /** The second connection step, asked for once every client has reported its binding. */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    onConnected();
                    callbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
        signOutCallbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        throw new UnsupportedOperationException(name + " clients do not sign in");
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.append(prefix).append(name).append(" connected=").append(String.valueOf(connected)).append('\n');
    }

    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName() {
        return "com.google.android.gms";
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }

    /** A result that is already there: await returns it and callbacks get it at once. */
    public static final class ImmediateResult<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        public ImmediateResult(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            // await returns at once on any thread, the main one included, and may be repeated;
            // real pending results throw when await is called on the main thread or after the
            // result was consumed.
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return result;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            if (!canceled) {
                // The callback runs at once on the caller's thread, before setResultCallback
                // returns; real pending results post it to the client's looper and refuse a second
                // callback.
                callback.onResult(result);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
