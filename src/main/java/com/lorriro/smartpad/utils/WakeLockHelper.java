/*
 * Wraps a screen-waking wake lock behind an enabled flag. setEnabled acquires or releases it, and
 * acquire() does nothing while disabled or already held.
 */
package com.lorriro.smartpad.utils;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockHelper {
    private static final String TAG = WakeLockHelper.class.getName();
    /**
     * Guards mEnabled and the lock state, so setEnabled's flag change and its acquire or release
     * happen together.
     */
    private final Object mSyncRoot = new Object();
    private final PowerManager.WakeLock mWakeLock;

    private boolean mEnabled;

    public WakeLockHelper(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the lock is null and every method does nothing. The flags keep
        // the screen on, turn it on when acquired, and keep it lit briefly after release.
        mWakeLock = powerManager == null ? null
                : powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        mEnabled = false;
    }

    public void setEnabled(boolean enabled) {
        synchronized (mSyncRoot) {
            mEnabled = enabled;

            if (mEnabled) acquire();
            else release();
        }
    }

    public void acquire() {
        synchronized (mSyncRoot) {
            // Wake locks count references by default, so the isHeld check keeps repeated acquires
            // from needing matching releases.
            if (mWakeLock != null && mEnabled && !mWakeLock.isHeld()) {
                Log.d(TAG, "Acquiring lock");
                mWakeLock.acquire();
            }
        }
    }

    public void release() {
        synchronized (mSyncRoot) {
            // Release ignores mEnabled, so it frees a held lock whatever the flag says.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                Log.d(TAG, "Releasing lock");
                mWakeLock.release();
            }
        }
    }
}
