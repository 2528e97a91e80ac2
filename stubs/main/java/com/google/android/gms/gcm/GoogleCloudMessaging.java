/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging, the push client of Google Play
 * services (not served by any package repository). register hands out a registration token: it is
 * derived from the sender ids and an id made once per installation and kept in SharedPreferences,
 * so the same app registering with the same sender gets the same token. Without a data connection
 * registration fails with an IOException, as the service would not be reachable.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static final String PREFERENCES_NAME = "com.google.android.gms.gcm";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Registers the app for pushes from the given senders and returns its registration token.
     *
     * @throws IOException when there is no data connection (SERVICE_NOT_AVAILABLE)
     */
    @SuppressWarnings("deprecation")
    public String register(String... senderIds) throws IOException {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }

        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String installationId = preferences.getString(KEY_INSTALLATION_ID, null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_INSTALLATION_ID, installationId).commit();
        }

        StringBuilder source = new StringBuilder(mContext.getPackageName()).append('|').append(installationId);
        for (String senderId : senderIds) {
            source.append('|').append(senderId);
        }
        String token = UUID.nameUUIDFromBytes(source.toString().getBytes(StandardCharsets.UTF_8)).toString();
        Log.i(TAG, "Registered for senders " + String.join(",", senderIds));
        return token;
    }
}
