/*
 * Receives each scan result, with its signal strength and raw record, plus start and finish
 * events.
 */
package com.lorriro.smartpad.advertiments;

import android.bluetooth.BluetoothDevice;

public interface IAdvertisementCallBack {
    boolean onFound( BluetoothDevice device, int rssi, byte[] message);

    void onFinish();

    void onStart();
}
