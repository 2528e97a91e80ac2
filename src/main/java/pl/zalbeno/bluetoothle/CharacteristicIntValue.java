/*
 * Treats a characteristic as an unsigned 16-bit little-endian integer read from offset 0.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class CharacteristicIntValue extends CharacteristicValue<Integer> {

    public CharacteristicIntValue(String name, BluetoothLeDevice device, UUID uuid) {
        super(name, device, uuid);
    }

    @Override
    protected Integer getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }

    @Override
    protected byte[] getCharacteristicFromValue(Integer value) {
        // Low byte first, then high byte: 300 gives {44, 1}, the same order the UINT16 read
        // expects.
        return new byte[] { (byte)(value % 256), (byte)(value / 256) };
    }
}
