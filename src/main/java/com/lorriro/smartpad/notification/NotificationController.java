/*
 * Shows a system notification for an incoming message made of semicolon-separated parts: the first
 * part is the title and the rest form the body. notify drops an identical message that arrives
 * less than MIN_TIME after the last shown one, using static fields shared by all callers.
 * sendNotify then builds and posts the notification. Any exception while building or posting is
 * sent to Crashlytics instead of being thrown to the caller.
 */
package com.lorriro.smartpad.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.lorriro.smartpad.NotificationActivity;
import com.lorriro.smartpad.R;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;

public class NotificationController {

    /**
     * Text and time of the last message actually shown. They change only when a message passes the
     * duplicate filter.
     */
    static String LAST_MESSAGE;
    static long LAST_TIME;

    /**
     * Length of the duplicate filter window, in milliseconds.
     */
    private static final long MIN_TIME = 1000;

    public static void notify(String message, int id, Context context) {
        // Skip the same message repeated within MIN_TIME
        if (!message.equals(LAST_MESSAGE) || System.currentTimeMillis() - LAST_TIME >= MIN_TIME) {
            // The time resets only when a message is shown. If the same text arrives every 500 ms,
            // the one at 0 is shown, the one at 500 is dropped, and the one at 1000 is shown.
            LAST_TIME = System.currentTimeMillis();
            LAST_MESSAGE = message;
            sendNotify(message, id, context);
        }
    }

    private static void sendNotify(String message, int id, Context context) {
        try {
            // split drops trailing empty strings. "Title;Body" gives two parts, and "Hello" gives
            // one. Only a string made entirely of semicolons gives zero parts and no notification.
            String[] messageParts = message.split(";");
            if (messageParts.length != 0) {
                try {
                    // The message is replaced by the body only. For a single-part message such as
                    // "Hello", the body is empty and just the title appears.
                    message = createDescription(messageParts);
                } catch (UnsupportedEncodingException e) {

                }
                Intent intent = new Intent(context, NotificationActivity.class);

                // Using the notification id as the request code gives each notification its own
                // PendingIntent. FLAG_UPDATE_CURRENT updates an existing one that has the same
                // code.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_notify)
                                .setContentTitle(messageParts[0])
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setContentIntent(pendingIntent)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                .setContentText(message);

                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                notificationManager.notify(id, notificationBuilder.build());
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    // Joins all parts after the title, one per line
    private static String createDescription(String[] messageParts) throws UnsupportedEncodingException {
        StringBuilder messageBuilder = new StringBuilder();
        int i;
        for (i = 1; i < messageParts.length - 1; i++) {
            messageBuilder.append(messageParts[i]);
            messageBuilder.append("\n");
        }
        if (messageParts.length > 1) {
            messageBuilder.append(messageParts[i]);
        }
        return messageBuilder.toString();
    }
}
