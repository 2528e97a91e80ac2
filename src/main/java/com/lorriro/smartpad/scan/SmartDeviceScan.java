package com.lorriro.smartpad.scan;

import android.bluetooth.BluetoothDevice;

import pl.zalbeno.bluetoothle.scan.DeviceScan;

/**
 * Interface, that delivers function to control scanning
 * nearest smart device in BLE technology.
 */
public interface SmartDeviceScan extends DeviceScan{

    /**
     * Returns whether scanning is active; registering the same listener again has no effect.
     */
    boolean registerToScan(ScanListener scanListener);

    void unregisterForScan(ScanListener scanListener);

    /**
     * When BluetoothDevice is searched onLeScan is called.
     */
    interface ScanListener {
        /**
         * May receive a replayed earlier record rather than a fresh scan result.
         */
        void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);
    }
}
