/*
 * Binds an ObservableValue to one GATT characteristic of a BluetoothLeDevice, identified by UUID.
 * Reads, writes and notification changes are forwarded to the device together with the value's
 * name. Results come back through the listeners registered in the constructor, which decode the
 * characteristic with the subclass's getValueFromCharacteristic and feed setValue, so observers
 * hear only real changes. Subclasses supply only the byte conversion in both directions.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public abstract class CharacteristicValue<T> extends ObservableValue<T> {

    private final BluetoothLeDevice mDevice;
    private final UUID mUuid;

    public CharacteristicValue(String name, BluetoothLeDevice device, UUID uuid) {
        this(name, device, uuid, true);
    }

    public CharacteristicValue(String name, BluetoothLeDevice device, UUID uuid, boolean notifyWrittenValues) {
        super(name);

        mDevice = device;
        mUuid = uuid;

        // The device calls this for every characteristic read, so the UUID filter keeps only reads
        // of this value's characteristic.
        mDevice.addOnCharacteristicReadListener(new BluetoothLeDevice.OnCharacteristicReadListener() {
            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
                if (characteristic.getUuid().equals(mUuid)) {
                    setValue(getValueFromCharacteristic(characteristic));
                }
            }
        });

        // With notifyWrittenValues, a completed write also updates the value from the
        // characteristic, so observers see written data without a separate read.
        if (notifyWrittenValues) {
            mDevice.addOnCharacteristicWriteListener(new BluetoothLeDevice.OnCharacteristicWriteListener() {
                @Override
                public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().equals(mUuid)) {
                        setValue(getValueFromCharacteristic(characteristic));
                    }
                }
            });
        }
    }

    protected BluetoothLeDevice getDevice() {
        return mDevice;
    }

    protected UUID getUuid() {
        return mUuid;
    }

    public boolean canRead() {
        return true;
    }

    @Override
    public void read() {
        mDevice.readCharacteristic(super.getName(), mUuid);
    }

    public void write(T value) {
        // The value is encoded by the subclass before the device is called, so an encoder that
        // throws stops the write.
        mDevice.writeCharacteristic(super.getName(), mUuid, getCharacteristicFromValue(value));
    }

    protected int getDefaultNotificationDelay() {
        return 2;
    }

    @Override
    public void enableNotification() {
        enableNotification(getDefaultNotificationDelay());
    }

    @Override
    public void enableNotification(int delay) {
        mDevice.enableNotificationCharacteristic(super.getName(), mUuid, delay);
    }

    @Override
    public void disableNotification() {
        mDevice.disableNotificationCharacteristic(super.getName(), mUuid);
    }

    protected abstract T getValueFromCharacteristic(BluetoothGattCharacteristic characteristic);
    protected abstract byte[] getCharacteristicFromValue(T value);
}
