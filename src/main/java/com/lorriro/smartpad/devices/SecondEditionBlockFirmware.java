/*
 * Raw byte characteristic value: reads return the characteristic's bytes as they are, and writes
 * pass the given array through unchanged after logging it.
 */
package com.lorriro.smartpad.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;

public class SecondEditionBlockFirmware extends CharacteristicValue<byte[]> {
    private static final String TAG = SecondEditionBlockFirmware.class.getSimpleName();

    public SecondEditionBlockFirmware(BluetoothLeDevice device, UUID characteristicID) {
        super("second edition firmware update", device, characteristicID);
    }

    @Override
    protected byte[] getValueFromCharacteristic(BluetoothGattCharacteristic claimedVal) {
        return claimedVal.getValue();
    }

    @Override
    protected byte[] getCharacteristicFromValue(byte[] data) {
        String hexString = "";
        for (byte bytes : data) {
            // Masking with 0xFF prints bytes unsigned and unpadded, so -1 becomes "ff" and 5
            // becomes "5", each followed by a space.
            hexString += Integer.toHexString(bytes & 0xFF) + " ";
        }
        Log.d(TAG, "sendWrite() called with: data = [" + hexString + "]");
        return data;
    }
}
