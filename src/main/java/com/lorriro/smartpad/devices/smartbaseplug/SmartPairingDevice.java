/*
 * Abstract base for BLE devices that expose a name characteristic, a local-time characteristic and
 * OAD image characteristic UUIDs, and that run a pairing check. checkParing takes one of two
 * paths. If the device supports the pair characteristic, it writes false to it and counts the next
 * change of that value as success. Otherwise it reads the device name and counts the first read
 * that holds a value as success. Both paths end in paringGoneGood, which tells the listener and
 * sets state 4. Subclasses supply the name characteristic through createDeviceName.
 */
package com.lorriro.smartpad.devices.smartbaseplug;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.smartplug.LocalTimeType;

import java.util.Date;
import java.util.UUID;

import pl.zalbeno.bluetoothle.CharacteristicBooleanValue;
import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ObservableValue;

public abstract class SmartPairingDevice extends SmartDevice {
    public static final UUID CHARACTERISTIC_SMARTPAD_OAD_IMAGE_IDENTITY_CHARACTERISTIC = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    public static final UUID CHARACTERISTIC_SMARTPAD_OAD_IMAGE_BLOCK_CHARACTERISTIC = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    public static final UUID CHARACTERISTIC_PAIR = UUID.fromString("a8b3ffe2-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMARTPLUG_PLUG_NAME = UUID.fromString("a8b3fd01-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMARTPLUG_LOCAL_TIME = UUID.fromString("a8b3fd02-4834-4051-89d0-3de95cddd318");
    public static final byte _B = 66;
    public static final byte _H = 72;
    public static final byte _E = 69;
    public static final byte _M = 77;
    public static final byte _O = 79;

    public interface OnPairingRequestedListener {
        void onPairingRequired();
        void onCheckingParingStart();
        void onCheckingParingEnd(boolean result);
    }

    /**
     * Null object used as the default listener, so callers can notify without checking for null.
     */
    private static class NullPairingRequestedListener implements SmartPairingDevice.OnPairingRequestedListener {
        public static final SmartPairingDevice.NullPairingRequestedListener Instance = new SmartPairingDevice.NullPairingRequestedListener();

        @Override
        public void onPairingRequired() {
        }

        @Override
        public void onCheckingParingStart() {
        }

        @Override
        public void onCheckingParingEnd(boolean result) {
        }
    }

    /**
     * Cleared at the start of every pairing check. It is otherwise changed only through setRemote.
     */
    private boolean mRemote;
    /**
     * This field initializer calls the abstract createDeviceName while the base constructor runs,
     * before the subclass's own fields are initialized. Overrides must not rely on those fields.
     */
    private final CharacteristicStringValue mDeviceName = createDeviceName();
    private final CharacteristicBooleanValue mPairCheck = new CharacteristicBooleanValue("pairing mode", this, CHARACTERISTIC_PAIR);
    protected OnPairingRequestedListener mPairingRequestedListener = NullPairingRequestedListener.Instance;
    private final LocalTimeType mLocalTime = new LocalTimeType(this, CHARACTERISTIC_SMARTPLUG_LOCAL_TIME);

    public CharacteristicValue<Date> localTime() {
        return this.mLocalTime;
    }

    @Override
    public CharacteristicStringValue deviceName() {
        return this.mDeviceName;
    }

    @Override
    protected byte[] getReadFirmwareInfoCharacteristicValue() {
        return new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
    }

    protected UUID getPlugNameCharacteristic() {
        return CHARACTERISTIC_SMARTPLUG_PLUG_NAME;
    }

    @Override
    public UUID getOadImageIdentityCharacteristic() {
        return CHARACTERISTIC_SMARTPAD_OAD_IMAGE_IDENTITY_CHARACTERISTIC;
    }

    @Override
    protected UUID getOadImageBlockCharacteristic() {
        return CHARACTERISTIC_SMARTPAD_OAD_IMAGE_BLOCK_CHARACTERISTIC;
    }

    protected SmartPairingDevice(Context context, BluetoothAdapter adapter, String address) {
        super(context, adapter, address);
    }

    @Override
    protected void resetDeviceData() {
        super.resetDeviceData();
        this.mDeviceName.resetValue();
        this.mLocalTime.resetValue();
        // The pair value is reset only on devices that support it, which matches the branch
        // checkParing takes.
        if(this.isCharacteristicSupported(CHARACTERISTIC_PAIR)) {
            this.mPairCheck.resetValue();
        }
    }

    @Override
    protected boolean checkParing() {
        this.setRemote(false);
        if(this.isCharacteristicSupported(CHARACTERISTIC_PAIR)) {
            // The listener removes itself on the first change, so any later change does not report
            // success again. The new value itself is not inspected.
            this.mPairCheck.setOnValueChangedListener(new ObservableValue.OnValueChangedListener<Boolean>() {
                @Override
                public void onValueChanged(ObservableValue.CapturedValue<Boolean> value) {
                    SmartPairingDevice.this.mPairCheck.setOnValueChangedListener(null);
                    SmartPairingDevice.this.paringGoneGood();
                }
            });
            // Success is reported only through the listener registered above, so that listener
            // must be in place before this write.
            this.mPairCheck.write(false);
        } else {
            this.readValueAnReact(this.mDeviceName, new SmartPairingDevice.ReactOnReadListener<String>() {
                @Override
                public void onValueHasBeenRead(String value) {
                    SmartPairingDevice.this.paringGoneGood();
                }
            });
            // Only the name-read path reports the start of the check. Both paths report its end
            // through paringGoneGood.
            this.mPairingRequestedListener.onCheckingParingStart();
        }

        // Always returns true; the result of the check arrives later through the listeners.
        return true;
    }

    protected abstract CharacteristicStringValue createDeviceName();

    public synchronized void setOnPairingRequestedListener(SmartPairingDevice.OnPairingRequestedListener listener) {
        // Passing null restores the null-object listener, so mPairingRequestedListener is never
        // null.
        this.mPairingRequestedListener = listener != null?listener:NullPairingRequestedListener.Instance;
    }

    public boolean isRemote() {
        return this.mRemote;
    }

    public void setRemote(boolean remote) {
        this.mRemote = remote;
    }

    /**
     * Resets the value first, so a cached value cannot count as the answer. The listener ignores
     * captured values that have no value, removes itself once a real value arrives, and calls
     * reactOnReadListener exactly once.
     */
    private <T> void readValueAnReact(final CharacteristicValue<T> characteristicValue, final SmartPairingDevice.ReactOnReadListener<T> reactOnReadListener) {
        characteristicValue.resetValue();
        characteristicValue.setOnValueChangedListener(new ObservableValue.OnValueChangedListener<T>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<T> anonymousValue) {
                if(anonymousValue.hasValue()) {
                    characteristicValue.setOnValueChangedListener(null);
                    reactOnReadListener.onValueHasBeenRead(anonymousValue.getValue());
                }

            }
        });
        characteristicValue.read();
    }

    /**
     * Shared end of both pairing paths: it reports success to the listener, then sets the device
     * state to 4.
     */
    private void paringGoneGood() {
        this.mPairingRequestedListener.onCheckingParingEnd(true);
        this.setState(4);
    }

    /**
     * Callback that readValueAnReact invokes once, with the first value that has been read.
     */
    interface ReactOnReadListener<T> {
        void onValueHasBeenRead(T value);
    }

}
