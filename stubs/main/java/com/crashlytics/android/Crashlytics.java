/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-report kit of the Fabric SDK (not
 * served by any package repository). Nothing is sent anywhere: a reported exception is only logged.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * Records a caught (non-fatal) exception: written to the log with its stack trace.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
