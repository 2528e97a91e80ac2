/*
 * Stores a characteristic as text, either as the string's bytes as they are or zero-padded to a
 * fixed byte length chosen at construction. The shorter constructors fill in variable length and
 * notification of written values.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class CharacteristicStringValue extends CharacteristicValue<String> {

    /**
     * Sentinel for mLength meaning the written array is exactly as long as the string's bytes.
     */
    private final static int VARIABLE_LENGTH = -1;

    private final int mLength;


    public CharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid) {
        this(name, device, uuid, VARIABLE_LENGTH, true);
    }

    public CharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, boolean notifyWrittenValues) {
        this(name, device, uuid, VARIABLE_LENGTH, notifyWrittenValues);
    }

    public CharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, int length) {
        this(name, device, uuid, length, true);
    }

    public CharacteristicStringValue(String name, BluetoothLeDevice device, UUID uuid, int length, boolean notifyWrittenValues) {
        super(name, device, uuid, notifyWrittenValues);

        mLength = length;
    }

    @Override
    protected String getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getStringValue(0);
    }

    @Override
    protected byte[] getCharacteristicFromValue(String value) {

        // A null string maps to a null array, which write hands to the device as it is.
        if (value == null) {
            return null;
        }
        else if (mLength == VARIABLE_LENGTH) {
            return value.getBytes();
        }
        else {
            byte[] result = new byte[mLength];
            byte[] buffer = value.getBytes();

            // The limit counts bytes in the platform default charset, not characters: with mLength
            // 4, "ab" becomes {'a','b',0,0} and "abcde" throws.
            if (buffer.length > mLength) {
                throw new IllegalArgumentException(String.format("Requested length %d exceeds configured length %d.", buffer.length, mLength));
            }

            for (int index = 0; index < result.length; index++) {
                result[index] = index < buffer.length ? buffer[index] : 0;
            }

            return result;
        }
    }
}
