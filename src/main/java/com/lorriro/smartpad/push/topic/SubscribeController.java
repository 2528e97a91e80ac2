package com.lorriro.smartpad.push.topic;

import com.lorriro.smartpad.push.PushNotificationInitData;

/**
 * Interface SubscribeController contains list of methods
 * to subscribe or unsubscribe from topic.
 */
public interface SubscribeController {

    /**
     * Both calls take the push init data and report no result or failure.
     */
    void subscribe(PushNotificationInitData data);
    void unsubscribe(PushNotificationInitData data);

}
