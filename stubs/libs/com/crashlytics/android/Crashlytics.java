// Stand-in for Crashlytics (not served here): a Fabric kit whose user-detail setters do nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    /**
     * These setters do nothing here, unlike Crashlytics, which attaches the values to later crash
     * reports.
     */
    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }
}
