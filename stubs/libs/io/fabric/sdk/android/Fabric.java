// Stand-in for Fabric (not served here): Fabric.with accepts the kits and does nothing else.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    /**
     * The context and the kits are ignored and no kit is started, whereas the real Fabric.with
     * initializes each kit it is given.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
