/*
 * Builds the push settings for one gateway, identified by its MAC address, from string resources
 * and hands them to PushNotificationController. The MAC is inserted into the topic ARN and topic
 * name format strings, so each gateway has its own topic. All other values are the same for every
 * gateway. Both public methods rebuild the settings each time and return at once, because the work
 * runs in background tasks.
 */
package com.lorriro.smartpad.push;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.push.endpoint.AmazonSNSController;
import com.lorriro.smartpad.push.token.GCMRegisterTokenToNotificationServer;

public class SmartPadPushNotificationController {

    private final Context mContext;
    private final PushNotificationController mPushNotificationController;

    public SmartPadPushNotificationController(Context context) {
        mContext = context;
        AmazonSNSController amazonSNSController = new AmazonSNSController(context);
        // One AmazonSNSController fills both the endpoint role and the subscription role, so the
        // endpoint ARN it stores in createEndPoint is the one subscribe uses. The token registrar
        // gets the application context.
        mPushNotificationController = new PushNotificationController(new GCMRegisterTokenToNotificationServer(context.getApplicationContext()), amazonSNSController, amazonSNSController);
    }

    public void registerForPushNotification(String macOfGateway) {
        PushNotificationInitData initData = createNotificationInitData(macOfGateway);
        mPushNotificationController.register(initData);
    }

    @NonNull
    private PushNotificationInitData createNotificationInitData(String mac) {
        PushNotificationInitData initData = new PushNotificationInitData();
        initData.setTopicARN(mContext.getString(R.string.push_notification_topic_arn, mac));
        initData.setApplicationARN(mContext.getString(R.string.push_notification_application_arn));
        initData.setProjectNumber(mContext.getString(R.string.push_notification_project_number));
        initData.setAccessKey(mContext.getString(R.string.push_notification_access_key));
        initData.setSecurityKey(mContext.getString(R.string.push_notification_security_key));
        initData.setProtocol(mContext.getString(R.string.push_notification_protocol));
        initData.setTopicName(mContext.getString(R.string.push_notification_topic_name, mac));
        return initData;
    }

    public void unregisterFromPushNotification(String macOfGateway) {
        PushNotificationInitData initData = createNotificationInitData(macOfGateway);
        mPushNotificationController.unregister(initData);
    }
}
