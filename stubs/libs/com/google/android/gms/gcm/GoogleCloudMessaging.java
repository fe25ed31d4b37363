// Stand-in for Google Cloud Messaging (not served here): only the scope name used when asking InstanceID for a
// messaging token.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
