package com.lorriro.smartpad.push.token;

import android.content.Context;

import com.lorriro.smartpad.push.PushNotificationInitData;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Class, that register token to Google Notification Service.
 */
public class GCMRegisterTokenToNotificationServer implements RegisterTokenToNotificationServer {

    private final GCMDataStorage mGCMStorage;
    private final GoogleCloudMessaging mGcm;

    /**
     * Constructor of class GCMRegisterTokenToNotificationServer.
     *
     * @param context Context of Application.
     */
    public GCMRegisterTokenToNotificationServer(Context context) {
        mGCMStorage = new GCMDataStorage(context);
        mGcm = GoogleCloudMessaging.getInstance(context);
    }

    /**
     * Method to register to Google Notification Service.
     *
     * @param data - All data that is necessary to register to
     *             Google Notification Service.
     * @throws IOException if something wrong with registration.
     */
    @Override
    public void registerToNotificationServer(PushNotificationInitData data) throws IOException {
        String registered;
        // A stored token is reused without contacting the service; a network registration happens
        // only when the flag is absent.
        if (!mGCMStorage.checkIfItNeedToRegister()) {
            registered = mGCMStorage.getToken();
        } else {
            registered = register(data);
        }
        // The token is set only when no exception was thrown.
        data.setToken(registered);
    }

    /**
     * Method starts registration.
     *
     * @param data All data that is necessary to register to
     *             Google Notification Service.
     * @return String - token after registration.
     * @throws IOException if something wrong with registration.
     */
    private String register(PushNotificationInitData data) throws IOException {
        // Blocking network call. If it throws IOException, nothing is stored and the next call
        // retries.
        String token = mGcm.register(data.getProjectNumber());
        mGCMStorage.registeredCorrect(token);
        return token;
    }

}
