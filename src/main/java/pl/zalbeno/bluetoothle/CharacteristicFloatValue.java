/*
 * Reads a characteristic as an IEEE-11073 32-bit FLOAT starting at offset 0; writing is not
 * supported, and any write ends in UnsupportedOperationException from the encoder.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class CharacteristicFloatValue extends CharacteristicValue<Float> {

    public CharacteristicFloatValue(String name, BluetoothLeDevice device, UUID uuid) {
        super(name, device, uuid);
    }

    @Override
    protected Float getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 0);
    }

    @Override
    protected byte[] getCharacteristicFromValue(Float value) {
        throw new UnsupportedOperationException();
    }
}
