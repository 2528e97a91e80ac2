/*
 * Reads and writes a characteristic as one byte. The first byte is read unsigned, 0 to 255, then
 * narrowed with byteValue, so 200 becomes -56; writing sends that byte back as a one-element
 * array.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class CharacteristicByteValue extends CharacteristicValue<Byte> {

    public CharacteristicByteValue(String name, BluetoothLeDevice device, UUID uuid) {
        super(name, device, uuid);
    }

    @Override
    protected Byte getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).byteValue();
    }

    @Override
    protected byte[] getCharacteristicFromValue(Byte value) {
        return new byte[] { value };
    }
}
