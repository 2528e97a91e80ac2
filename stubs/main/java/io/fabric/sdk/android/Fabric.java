/*
 * Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served by any package
 * repository). Fabric.with starts the given kits once per process; here starting a kit only logs it.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private static Fabric sInstance;

    private Fabric() {
    }

    /**
     * Starts the kits on the first call; later calls return the running instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Started kit " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
            }
        }
        return sInstance;
    }
}
