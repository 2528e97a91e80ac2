/*
 * Contract for registering device state, value and notification callbacks under an id object
 * chosen by the caller, so that the registrations under one id, or all of them, can be
 * unregistered together.
 */
package com.lorriro.smartpad.ui;

import com.lorriro.smartpad.devices.SmartDevice;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ISupportNotifications;
import pl.zalbeno.bluetoothle.ObservableValue;

public interface EventControl {

    /* REMOVE ALL listeners */
    void unregisterAllEvents();
    /**
     * Drops the registrations made under this one id.
     */
    void unregisterAllEvents(Object id);

    /* adding and register items */
    void registerOnStateChangedListener(Object id, SmartDevice smartDevice, BluetoothLeDevice.OnStateChangeListener valueListener);
    <T> void registerOnValueChangedListener(Object id, ObservableValue<T> observable, ObservableValue.OnValueChangedListener<T> valueListener);
    void registerNotification(Object id, ISupportNotifications notificationProvider);

}
