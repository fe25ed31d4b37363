// Stand-in for Google InstanceID (not served here): a service that calls onTokenRefresh each time it is started with
// a token-refresh intent, then stops.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public InstanceIDListenerService() {
        super();
    }

    /** Called when the tokens handed out by InstanceID should be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Any non-null intent triggers onTokenRefresh, whatever its action, unlike the
            // library's service.
            if (intent != null) {
                onTokenRefresh();
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
