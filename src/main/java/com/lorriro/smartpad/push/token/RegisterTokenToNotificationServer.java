package com.lorriro.smartpad.push.token;

import com.lorriro.smartpad.push.PushNotificationInitData;

import java.io.IOException;

/**
 * Interface that describe how to register
 * to Google Notification Service.
 */
public interface RegisterTokenToNotificationServer {
    /**
     * Leaves the obtained token in data; throws IOException when registration fails.
     */
    void registerToNotificationServer(PushNotificationInitData data) throws IOException;
}
