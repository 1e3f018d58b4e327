// Stand-in for io.fabric.sdk.android.Fabric, the host that starts Fabric kits such as Crashlytics.
// The Fabric SDK is not served by any registry; only what the app calls is here. It is plain:
// the kits report nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    /**
     * Starts Fabric once; later calls return the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
