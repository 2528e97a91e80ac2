package com.lorriro.smartpad;

import com.lorriro.smartpad.devices.SmartDevice;

/**
 * Listener for device disconnection events.
 */
public interface OnDeviceDisconnectedListener {

    /**
     * Informs that device has been disconnected.
     *
     * @param disconnectedDevice Disconnected device.
     */
    void onDeviceDisconnected(SmartDevice disconnectedDevice);
}
