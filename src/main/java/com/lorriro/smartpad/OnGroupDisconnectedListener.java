package com.lorriro.smartpad;

import com.lorriro.smartpad.app.groups.SmartDeviceGroup;

/**
 * Listener for group disconnection events.
 */
public interface OnGroupDisconnectedListener {

    /**
     * Informs that group has been disconnected.
     *
     * @param disconnectedGroup Disconnected group.
     */
    void onGroupDisconnected(SmartDeviceGroup<?> disconnectedGroup);
}
