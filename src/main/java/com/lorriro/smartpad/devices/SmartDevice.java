/*
 * Base for the app's Bluetooth LE devices. It adds firmware-update characteristic values, a name
 * fallback and a flag that decides when cached characteristic data is cleared. Subclasses supply
 * the UUIDs, the firmware-info request bytes, the name characteristic and the device type.
 * mDataInvalid is set when the app disconnects a connected device; state changes and
 * advertisements read it to choose between keeping and resetting cached values. A static helper
 * matches advertised manufacturer data against a byte prefix.
 */
package com.lorriro.smartpad.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.utils.ByteConverter;
import pl.zalbeno.utils.Check;

/**
 * Base abstract class representing a LorriRo Smart device.
 */
public abstract class SmartDevice extends BluetoothLeDevice {

    private static final String TAG = SmartDevice.class.getSimpleName();

    public class FirmwareType extends CharacteristicValue<byte[]> {
        public FirmwareType(BluetoothLeDevice device) {
            // Built in the SmartDevice constructor, so the subclass's
            // getOadImageIdentityCharacteristic() runs before the subclass's own fields are
            // initialized.
            super("firmware info", device, getOadImageIdentityCharacteristic(), true);
        }

        @Override
        public void read() {
            // Rather than a plain read, this writes the subclass's request bytes to the identity
            // characteristic.
            readFirmwareInfo();
        }

        @Override
        protected byte[] getValueFromCharacteristic(BluetoothGattCharacteristic claimedVal) {
            return claimedVal.getValue();
        }

        @Override
        protected byte[] getCharacteristicFromValue(byte[] data) {
            return data;
        }
    }

    public class FirmwareBlockType extends CharacteristicValue<FirmwareBlock> {
        public FirmwareBlockType(BluetoothLeDevice device) {
            super("firmware block", device, getOadImageBlockCharacteristic(), true);
        }

        @Override
        protected FirmwareBlock getValueFromCharacteristic(BluetoothGattCharacteristic claimedVal) {
            byte[] val = claimedVal.getValue();
            // At least two bytes are needed for the block number; shorter or null data throws.
            if (val == null || val.length < 2) {
                throw new UnsupportedOperationException("Invalid length of the firmware block.");
            }
            // Little-endian UINT16 at offset 0, so bytes 03 01 give block 259. The resulting block
            // has no payload.
            return new FirmwareBlock(claimedVal.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
        }

        @Override
        protected byte[] getCharacteristicFromValue(FirmwareBlock block) {
            if (block == null) {
                // A null block converts to null bytes rather than throwing.
                return null;
            }

            byte[] blockBytes = block.getBytes();
            if (blockBytes == null || blockBytes.length != FirmwareBlock.BLOCK_SIZE) {
                throw new UnsupportedOperationException("Invalid length of the firmware block.");
            }

            // Two-byte little-endian number followed by the 16-byte payload, 18 bytes in all.
            // Block 259 gives 259 % 256 = 3 and 259 / 256 = 1, so the array starts 3, 1.
            byte[] res = new byte[blockBytes.length + 2];
            res[0] = ByteConverter.intToByte(block.getNumber() % 256);
            res[1] = ByteConverter.intToByte(block.getNumber() / 256);
            System.arraycopy(blockBytes, 0, res, 2, blockBytes.length);
            return res;
        }
    }

    private final FirmwareType mFirmware;

    private final FirmwareBlockType mFirmwareBlock;

    private String mName;

    /**
     * Constructor.
     *
     * @param context Application context.
     * @param adapter The current Bluetooth adapter.
     * @param address The address of this device.
     */
    protected SmartDevice(Context context, BluetoothAdapter adapter, String address) {
        super(context, adapter, address);

        mFirmware = new FirmwareType(this);
        mFirmwareBlock = new FirmwareBlockType(this);
    }

    @Override
    public String getName() {
        // Order: a valid captured name from the characteristic, then a name set with setName, then
        // the base class name.
        ObservableValue.CapturedValue<String> value = deviceName().captureValue();

        if (isValidName(value)) {
            return value.getValue();
        } else if (mName==null) {
            return super.getName();
        } else {
            return mName;
        }
    }

    protected boolean isValidName(ObservableValue.CapturedValue<String> value) {
        return value.hasValue();
    }

    public boolean isDataInvalid() {
        return mDataInvalid;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * This property holds the name of the device.
     *
     * @return the CharacteristicStringValue of the name of this device.
     */
    abstract public CharacteristicStringValue deviceName();

    abstract public int getNameMaxLength();

    public FirmwareType firmware() {
        return mFirmware;
    }

    public boolean isFirmwareTypeSupported() {
        return true;
    }

    public FirmwareBlockType firmwareBlock() {
        return mFirmwareBlock;
    }


    /**
     * Returns the type of this SmartDevice.
     *
     * @return a SmartDeviceType.
     */
    abstract public SmartDeviceType getType();

    abstract protected byte[] getReadFirmwareInfoCharacteristicValue();

    protected abstract UUID getOadImageIdentityCharacteristic();

    protected abstract UUID getOadImageBlockCharacteristic();

    public final UUID SERVICE_SMARTPAD_OTA_UPDATE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    /**
     * True after disconnect() is called on a connected device, until resetDeviceData() clears it.
     */
    private boolean mDataInvalid;

    public void onAdvertisingDataReceived() {
        // Example: while connected, disconnect() sets the flag. The disconnected state then keeps
        // the cache, and the next advertisement clears it here.
        if (mDataInvalid) {
            resetDeviceData();
        }
    }

    @Override
    public synchronized void connect() {
        super.connect();
    }

    @Override
    public synchronized void disconnect() {
        // 4 = connected
        if (getState() == STATE_CONNECTED) {
            // Only a disconnect requested while connected marks data invalid. Reaching the
            // disconnected state without this call leaves the flag false, so the cache resets at
            // once.
            mDataInvalid = true;
        }

        super.disconnect();
    }

    @Override
    protected void onStateChanged() {
        // 0 = disconnected, 4 = connected
        if (getState() == STATE_DISCONNECTED && !mDataInvalid ||
                getState() == STATE_CONNECTED) {
            // Connecting always starts from fresh data; disconnecting resets only when the flag
            // was not set.
            resetDeviceData();
        }

        // The reset happens first, before the base class's onStateChanged() runs.
        super.onStateChanged();
    }

    /**
     * Resets cached characteristic values.
     */
    protected void resetDeviceData() {
        mDataInvalid = false;
        // Only the firmware info value is reset here; the firmware block value is left as it is.
        mFirmware.resetValue();
    }

    private void readFirmwareInfo() {
        writeCharacteristic(mFirmware.getName(), getOadImageIdentityCharacteristic(), getReadFirmwareInfoCharacteristicValue());
    }

    /**
     * Checks whether the advertised manufacturer data matches the given pattern. Note that matching beginning of the data is enough. If it has more information, it will still match this pattern.
     *
     * @param record  Advertising data with manufacturer data part.
     * @param pattern Manufacturer data pattern to match.
     * @return true if given advertised manufacturer data matches the pattern.
     */
    protected static boolean matchesManufacturerData(byte[] record, byte[] pattern) {
        Check.Argument.isNotNull(record, "scanRecord");
        Check.Argument.isNotNull(pattern, "pattern");

        final byte[] manufacturerData = BluetoothLeDevice.getManufacturerData(record);
        final String manufacturerDataStr = Arrays.toString(manufacturerData);

        Log.d(TAG, "matchesManufacturerData() called with: scanRecord = [" + manufacturerDataStr + "]");
        // Missing or shorter manufacturer data never matches; an empty pattern matches any
        // non-null data.
        if (manufacturerData == null || manufacturerData.length < pattern.length) {
            return false;
        }

        // Prefix compare: pattern 1, 2 matches data 1, 2, 9, while pattern 1, 3 fails at index 1.
        for (int i = 0; i < pattern.length; ++i) {
            if (manufacturerData[i] != pattern[i]) {
                return false;
            }
        }

        return true;
    }
}
