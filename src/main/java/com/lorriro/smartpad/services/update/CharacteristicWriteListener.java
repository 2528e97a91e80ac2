/*
 * Counts Bluetooth characteristic write callbacks so a caller can compare getWritten against how
 * many writes it has issued.
 */
package com.lorriro.smartpad.services.update;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.atomic.AtomicInteger;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;

public class CharacteristicWriteListener implements BluetoothLeDevice.OnCharacteristicWriteListener {

    /**
     * AtomicInteger keeps the count consistent when the callback thread and the reading thread
     * differ.
     */
    private final AtomicInteger mWritten = new AtomicInteger();

    public int getWritten() {
        return mWritten.get();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        mWritten.incrementAndGet();
    }
}
