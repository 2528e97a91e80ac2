/*
 * A string characteristic whose reported value never comes from the characteristic's bytes: after
 * a write it is the last string encoded for writing, and before any write it is the device's
 * getName result. For example, after write("Lamp") every later read or write callback reports
 * "Lamp", whatever the device returns.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class HackNameCharacteristicStringValue extends CharacteristicStringValue {

    private String mLastName = null;

    public HackNameCharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid) {
        super(name, device, uuid);
    }

    public HackNameCharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, boolean notifyWrittenValues) {
        super(name, device, uuid, notifyWrittenValues);
    }

    public HackNameCharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, int length) {
        super(name, device, uuid, length);
    }
    public HackNameCharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, int length, boolean notifyWrittenValues) {
        super(name, device, uuid, length, notifyWrittenValues);
    }

    @Override
    protected String getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mLastName == null ? getDevice().getName() : mLastName;
    }

    @Override
    protected byte[] getCharacteristicFromValue(String value) {
        // Recorded on every encode, whether or not the device accepts the write.
        mLastName = value;
        return super.getCharacteristicFromValue(value);
    }
}
