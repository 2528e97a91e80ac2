/*
 * Names one device to select automatically when a scan finds it, and withdraws that choice again.
 */
package com.lorriro.smartpad.fragments;

import android.bluetooth.BluetoothDevice;

public interface OnRegisterAutoSelectDeviceListener {

    public void registerAutoSelectDevice(BluetoothDevice aDevice);

    public void unregisterAutoSelectDevice(BluetoothDevice aDevice);
}
