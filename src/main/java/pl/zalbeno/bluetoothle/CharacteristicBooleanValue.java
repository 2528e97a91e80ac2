/*
 * Maps a GATT characteristic holding a one-byte flag to a Boolean: reading treats any nonzero
 * first byte as true, and writing sends a single 0x01 or 0x00 byte.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class CharacteristicBooleanValue extends CharacteristicValue<Boolean> {

    private static final byte[] VALUE_FALSE = new byte[] {0x00};
    private static final byte[] VALUE_TRUE = new byte[] {0x01};

    public CharacteristicBooleanValue(String name, BluetoothLeDevice device, UUID uuid) {
        super(name, device, uuid);
    }

    @Override
    protected Boolean getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only the first byte is read, as unsigned; for example 0x02 gives true.
        Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        return value.intValue() != 0;
    }

    @Override
    protected byte[] getCharacteristicFromValue(Boolean value) {
        return value ? VALUE_TRUE : VALUE_FALSE;
    }
}
