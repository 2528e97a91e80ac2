/*
 * Contract for creating or reusing the push endpoint for the given settings.
 */
package com.lorriro.smartpad.push.endpoint;

import com.lorriro.smartpad.push.PushNotificationInitData;

public interface EndPointCreator {
    void createEndPoint(PushNotificationInitData data);
}
