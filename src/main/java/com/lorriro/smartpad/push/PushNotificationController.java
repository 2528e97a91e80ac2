/*
 * Runs push registration and unregistration off the main thread, each in its own AsyncTask.
 * Registration runs three steps in a fixed order: register the token with the notification server,
 * create or reuse a platform endpoint, then subscribe to the topic. In AmazonSNSController the
 * subscribe step uses the endpoint ARN stored by createEndPoint, so the order matters. A failing
 * step skips the steps after it. Nothing reads the Boolean result, so failures appear only in the
 * log and, for non-IO errors, in Crashlytics.
 */
package com.lorriro.smartpad.push;

import android.os.AsyncTask;

import com.lorriro.smartpad.push.endpoint.EndPointCreator;
import com.lorriro.smartpad.push.token.RegisterTokenToNotificationServer;
import com.lorriro.smartpad.push.topic.SubscribeController;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class PushNotificationController {

    private static final String TAG = "PushNotificationController";

    private final SubscribeController mSubscribeController;
    private final RegisterTokenToNotificationServer mRegisterTokenToNotificationServer;
    private final EndPointCreator mEndPointCreator;

    /**
     * The collaborators are interfaces. SmartPadPushNotificationController passes one
     * AmazonSNSController as both the endpoint creator and the subscriber, which lets state carry
     * from one step to the next.
     */
    public PushNotificationController(RegisterTokenToNotificationServer registerTokenToNotificationServer,
                                      EndPointCreator endPointCreator,
                                      SubscribeController subscribeController) {
        mRegisterTokenToNotificationServer = registerTokenToNotificationServer;
        mEndPointCreator = endPointCreator;
        mSubscribeController = subscribeController;
    }

    public void register(final PushNotificationInitData data) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    mRegisterTokenToNotificationServer.registerToNotificationServer(data);
                    mEndPointCreator.createEndPoint(data);
                    mSubscribeController.subscribe(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception exceptionFromAmazon) {
                    exceptionFromAmazon.printStackTrace();
                    Crashlytics.logException(new Exception("Amazon not able to add to topic. Topic name " + data.getTopicName()));
                    return false;
                }
                return true;
            }
        }.execute();
    }

    public void unregister(final PushNotificationInitData data) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Unsubscribing makes a single call; the token and endpoint steps are not
                    // undone.
                    mSubscribeController.unsubscribe(data);
                } catch (Exception exceptionFromAmazon) {
                    exceptionFromAmazon.printStackTrace();
                    return false;
                }
                return true;
            }
        }.execute();
    }
}
