package com.lorriro.smartpad.connectionaction;

import android.content.Context;

import com.lorriro.smartpad.devices.SmartDevice;

/**
 * This interface must be used in all classes, thats use smartDevice class for connecting to device.
 *
 * @param <T> type of SmartDevice
 *
 */
public interface ConnectionAction<T extends SmartDevice> {

    /**
     * function, that calling when the phone has been connected to device.
     */
    boolean onConnected();

    /**
     * This function check, that Device, from which we receive a connect info is valid for this action.
     *
     * @param device device from which we receive a connect info
     * @return true if device is valid.
     */
    boolean isActionValid(T device);

    /**
     * Connect to device and wait for connection, or act at once if already connected.
     *
     * @param context context
     */
    void trigger(Context context);

}
