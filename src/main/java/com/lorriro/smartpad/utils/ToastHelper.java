/*
 * Shows toasts one at a time by cancelling the previous one and centering the message text.
 */
package com.lorriro.smartpad.utils;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastHelper {
    /**
     * The last toast shown is shared process-wide, and show() is synchronized on the class to
     * guard it.
     */
    private static Toast mLastToast = null;

    private ToastHelper() {
    }

    public synchronized static void show(Toast newToast) {
        if (mLastToast != null) {
            // Cancelling first stops rapid calls from queuing up a backlog of toasts.
            mLastToast.cancel();
        }
        mLastToast = newToast;
        TextView view = (TextView) mLastToast.getView().findViewById(android.R.id.message);
        // Toasts without the standard message view are shown without re-centering.
        if (view != null) {
            view.setGravity(Gravity.CENTER);
        }
        mLastToast.show();
    }
}
