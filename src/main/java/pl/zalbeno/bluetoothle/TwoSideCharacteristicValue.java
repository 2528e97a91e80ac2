/*
 * An observable value backed by two GATT characteristics: values of type T are encoded and written
 * to the write UUID, while values of type E are decoded from reads of the notify UUID and passed
 * to setValue. Enabling and disabling notifications also target the notify UUID, and completed
 * writes do not update the value by themselves.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public abstract class TwoSideCharacteristicValue<T, E> extends ObservableValue<E> {
    private static final String TAG = TwoSideCharacteristicValue.class.getName();

    private final BluetoothLeDevice mDevice;
    private final UUID mUuidWrite;
    private final UUID mUuidNottify;

    public TwoSideCharacteristicValue(String name, BluetoothLeDevice device, UUID uuidWrite, UUID uuidNottify) {
        super(name);

        mDevice = device;
        mUuidWrite = uuidWrite;
        mUuidNottify = uuidNottify;

        mDevice.addOnCharacteristicReadListener(new BluetoothLeDevice.OnCharacteristicReadListener() {
            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
                // UUIDs are matched by their string form, which gives the same result as
                // UUID.equals; reads of any other characteristic, the write one included, are
                // ignored.
                if (characteristic.getUuid().toString().equals(mUuidNottify.toString())) {
                    setValue(getValueFromCharacteristic(characteristic));
                }
            }
        });
    }

    public void write(T value) {
        mDevice.writeCharacteristic(super.getName(), mUuidWrite, getCharacteristicFromValue(value));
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
        mDevice.enableNotificationCharacteristic(super.getName(), mUuidNottify, delay);
    }

    @Override
    public void disableNotification() {
        mDevice.disableNotificationCharacteristic(super.getName(), mUuidNottify);
    }

    protected abstract E getValueFromCharacteristic(BluetoothGattCharacteristic characteristic);
    protected abstract byte[] getCharacteristicFromValue(T value);
}
