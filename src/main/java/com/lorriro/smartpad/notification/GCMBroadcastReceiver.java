/*
 * Receives push messages from the cloud messaging RECEIVE broadcast and ignores every other
 * action. Each non-null text under the "default" extra becomes a system notification with its own
 * id.
 */
package com.lorriro.smartpad.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "GCMBrodcastReceivers";
    private static final String MESSAGE_KEY = "default";

    /**
     * This static counter gives every notification a new id, so a new one never replaces an
     * earlier one. It restarts at 1 with the process.
     */
    static int ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String message = intent.getStringExtra(MESSAGE_KEY);
            if (message != null) {
                sendNotification(context, message);
            }
        }
    }


    private void sendNotification(Context context, String message) {
        NotificationController.notify(message, ID++, context);
    }


}
