/*
 * Models one climate sensor reached over Bluetooth LE. It exposes live temperature, humidity and
 * battery level, plus hourly temperature and humidity history, as observable values built on the
 * inherited device support. Live readings come from one combined characteristic whose byte array
 * is split into three child values, and every read or notification request on a child goes back to
 * that one characteristic. History is fetched by a state machine that chains reads: a temperature
 * header gives the sample count, data chunks are read until that count is met, and then the same
 * happens for humidity, with onCharacteristicRead feeding the humidity header and chunks into it.
 * Read failures and device resets return the machine to idle, and writing an image reboot sets the
 * flag that requiresCharacteristicRefresh reports.
 */
package com.lorriro.smartpad.devices.smartclim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ISupportNotifications;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.ByteConverter;

public class SmartClim extends SmartDevice {
    private static final String TAG = Debug.getClassTag(SmartClim.class);
    private static final byte[] ADVERTISED_DATA_PAIRING_MODE = new byte[]{(byte)0x0D, (byte)0x00, (byte)0x85, (byte)0x48, (byte)0x4F, (byte)0x4D, (byte)0x45, (byte)0x42, (byte)0x45, (byte)0x45};
    private static final byte[] ADVERTISED_DATA_NORMAL_MODE = new byte[]{(byte)0x0D, (byte)0x00, (byte)0x05};
    private static final byte[] ADVERTISED_DATA_BOOT = new byte[]{(byte)0xD1, (byte)0xD0, (byte)0xA0, (byte)0x00, (byte)0x01, (byte)0x00};

    // service for control of device
    public static final UUID SERVICE_SMARTCLIM_CONTROL = UUID.fromString("A8B3FFF0-4834-4051-89D0-3DE95CDDD318");

    /**
     * The identity and block UUIDs are handed to the base class through the overrides below; the
     * reboot UUID backs ImageRebootType, and onStateChanged checks whether the device has it on
     * connect.
     */
    public static final UUID CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_IDENTITY_CHARACTERISTIC = UUID.fromString("a8b3ffc1-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_BLOCK_CHARACTERISTIC = UUID.fromString("a8b3ffc2-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_REBOOT_CHARACTERISTIC = UUID.fromString("a8b3ffc3-4834-4051-89d0-3de95cddd318");
    /**
     * The combined live-reading characteristic, parsed in TemperatureHumidityType.setValue.
     */
    public static final UUID CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY = UUID.fromString("a8b3fb43-4834-4051-89d0-3de95cddd318");
    /**
     * The two info characteristics carry the sample-count headers, and the history characteristic
     * carries the data chunks for both series; whether a chunk is temperature or humidity is
     * decided only by the history state machine's current state.
     */
    public static final UUID CHARACTERISTIC_SMARTCLIM_TEMPERATURE_INFO = UUID.fromString("a8b3fb40-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTCLIM_HUMIDITY_INFO = UUID.fromString("a8b3fb41-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY = UUID.fromString("a8b3fb42-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTCLIM_NAME_CHANGE_PROFILE = UUID.fromString("a8b3fb13-4834-4051-89d0-3de95cddd318");

    /**
     * One value object per characteristic group, each bound to this device when the constructor
     * creates it.
     */
    private final DeviceNameType mDeviceName;
    private final ImageRebootType mImageReboot;
    private final TemperatureHumidityType mTemperatureHumidity;
    private final TemperatureHumidityHistoryType mTemperatureHumidityHistory;

	/**
	 * Returned by requiresCharacteristicRefresh; setReconnect sets it, including when an image
	 * reboot is written.
	 */
	private boolean mRefreshCharacteristics = false;

    public SmartClim(Context context, BluetoothAdapter bluetoothAdapter, String addressBluetoothSmartDevice) {
        super(context, bluetoothAdapter, addressBluetoothSmartDevice);
        mDeviceName = new DeviceNameType();
        mImageReboot = new ImageRebootType();
        mTemperatureHumidity = new TemperatureHumidityType();
        mTemperatureHumidityHistory = new TemperatureHumidityHistoryType();
    }

    @Override
    public CharacteristicStringValue deviceName() {
        return mDeviceName;
    }

    @Override
    public UUID getOadImageIdentityCharacteristic() {
        return CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_IDENTITY_CHARACTERISTIC;
    }

    @Override
    protected UUID getOadImageBlockCharacteristic() {
        return CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_BLOCK_CHARACTERISTIC;
    }

	@Override
	protected boolean requiresCharacteristicRefresh() {
		return mRefreshCharacteristics;
	}

    public CharacteristicValue<Boolean> imageReboot() { return mImageReboot; }

    @Override
    protected byte[] getReadFirmwareInfoCharacteristicValue() {
        return new byte[]{0x00};
    }

    public TemperatureHumidityType.TemperatureType temperature() {
        return mTemperatureHumidity.getTemperature();
    }

    public TemperatureHumidityType.HumidityType humidity() {
        return mTemperatureHumidity.getHumidity();
    }

    public TemperatureHumidityType.BatteryLevelType batteryLevel() {
        return mTemperatureHumidity.getBatteryLevel();
    }

    public TemperatureHumidityHistoryType.TemperatureHistoryType temperatureHistory() {
        return mTemperatureHumidityHistory.getTemperatureHistory();
    }

    public TemperatureHumidityHistoryType.HumidityHistoryType humidityHistory() {
        return mTemperatureHumidityHistory.getHumidityHistory();
    }

	@Override
	public void setReconnect() {
		super.setReconnect();
        mRefreshCharacteristics = true;
	}

	@Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_CLIM;
    }

    /**
     * Classifies a scan record by its manufacturer data, testing the pairing pattern before the
     * normal one; null means neither matched, so callers must handle null rather than expect a
     * default result.
     */
    public static DiscoveryResult isSupportedBy(final byte[] scanRecord) {
        if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_PAIRING_MODE)) {
            return DiscoveryResult.PAIRING_MODE;
        }

        if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_NORMAL_MODE)) {
            return DiscoveryResult.NORMAL_MODE;
        }

        return null;
    }

    @Override
    protected void resetDeviceData() {
        super.resetDeviceData();
        mTemperatureHumidity.getTemperature().resetValue();
        mTemperatureHumidity.getHumidity().resetValue();
        mTemperatureHumidity.getBatteryLevel().resetValue();
        mTemperatureHumidityHistory.resetValue();
        mTemperatureHumidityHistory.getTemperatureHistory().resetValue();
        mTemperatureHumidityHistory.getHumidityHistory().resetValue();
    }

    @Override
    protected void onStateChanged() {
        // On each change to connected, the reboot value is set to true when the device lacks the
        // OAD reboot characteristic and false when it has it; this happens before the base handler
        // runs.
        if (getState() == STATE_CONNECTED) {
            mImageReboot.setImageReboot(!isCharacteristicSupported(CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_REBOOT_CHARACTERISTIC));
        }

        super.onStateChanged();
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic newCharacteristic) {
        if (newCharacteristic.getUuid().equals(CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY)) {
            mTemperatureHumidityHistory.collectData(newCharacteristic.getValue());
        } else if (newCharacteristic.getUuid().equals(CHARACTERISTIC_SMARTCLIM_HUMIDITY_INFO)) {
            mTemperatureHumidityHistory.collectHeader(newCharacteristic.getValue());
        }

        super.onCharacteristicRead(newCharacteristic);
    }

    @Override
    protected void onCharacteristicReadError(BluetoothGattCharacteristic failedCharacteristic, int characteristicReadStatus) {
        // A failed read of either history characteristic resets the container to idle and clears
        // both published histories; without this the machine would stay mid-sequence, and read()
        // would ignore every later request.
        if (failedCharacteristic.getUuid().equals(CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY)) {
            mTemperatureHumidityHistory.resetValue();
            mTemperatureHumidityHistory.getTemperatureHistory().resetValue();
            mTemperatureHumidityHistory.getHumidityHistory().resetValue();
        } else if (failedCharacteristic.getUuid().equals(CHARACTERISTIC_SMARTCLIM_HUMIDITY_INFO)) {
            mTemperatureHumidityHistory.resetValue();
            mTemperatureHumidityHistory.getTemperatureHistory().resetValue();
            mTemperatureHumidityHistory.getHumidityHistory().resetValue();
        }

        super.onCharacteristicReadError(failedCharacteristic, characteristicReadStatus);
    }

    /**
     * Clamps the converted humidity to 0..99, so a converted 120 is stored as 99.
     */
    private byte adjustHumidity(final byte humidity) {
        return (byte) Math.max(0, Math.min(99, ByteConverter.byteToInt(humidity)));
    }

    /**
     * Clamps the signed byte to 0..100; a byte above 127 is negative in Java and so becomes 0,
     * while 80 stays 80.
     */
    private byte adjustBatteryLevel(final byte batteryLevel) {
        return (byte) Math.max(0, Math.min(100, batteryLevel));
    }

    @Override
    public int getNameMaxLength() {
        return 18;
    }

    /**
     * Holds the raw combined reading and passes each new array out to the three child values
     * below, which share this characteristic's reads and notifications.
     */
    public class TemperatureHumidityType extends CharacteristicValue<byte[]> {
        public static final int TEMPERATURE_HUMIDITY_NOTIFICATION_DELAY = 30; // [s]
        
        private final TemperatureType mTemperature;
        private final HumidityType mHumidity;
        private final BatteryLevelType mBatteryLevel;

        public TemperatureHumidityType() {
            super("temperature/humidity", SmartClim.this, CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY);
            
            mTemperature = new TemperatureType();
            mHumidity = new HumidityType();
            mBatteryLevel = new BatteryLevelType();
        }

        @Override
        protected int getDefaultNotificationDelay() {
            return TEMPERATURE_HUMIDITY_NOTIFICATION_DELAY;
        }

        public TemperatureType getTemperature() {
            return mTemperature;
        }

        public HumidityType getHumidity() {
            return mHumidity;
        }

        public BatteryLevelType getBatteryLevel() {
            return mBatteryLevel;
        }

        @Override
        protected byte[] getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
            return characteristic.getValue();
        }

        @Override
        protected byte[] getCharacteristicFromValue(byte[] value) {
            return value;
        }

        /**
         * Needs at least ten bytes: bytes 1 and 2 hold the temperature, byte 4 the humidity and
         * byte 9 the battery level. Example: byte 2 = 0x00 and byte 1 = 0xE7 give 0 + 231 = 231,
         * which is 23.1 degrees; 0xFF and 0xF6 give -256 + 246 = -10, which is -1.0.
         */
        @Override
        protected void setValue(byte[] newValue) {
            super.setValue(newValue);

            // signed high byte, unsigned low byte, in tenths of a degree
            mTemperature.setTemperature(((newValue[2] << 8) + (newValue[1] & 0xFF)) / 10f);
            mHumidity.setHumidity(adjustHumidity(newValue[4]));
            mBatteryLevel.setBatteryLevel(adjustBatteryLevel(newValue[9]));
        }

        /**
         * Child value for the temperature. Its calls go to the shared combined characteristic, and
         * every update there sets all three children, so enabling notifications here also drives
         * the humidity and battery updates.
         */
        public class TemperatureType extends ObservableValue<Float> implements ISupportNotifications {
            protected TemperatureType() {
                super("temperature");
            }

            @Override
            public void read() {
                TemperatureHumidityType.this.read();
            }

            @Override
            public void enableNotification() {
                TemperatureHumidityType.this.enableNotification();
            }

            @Override
            public void enableNotification(int delay) {
                TemperatureHumidityType.this.enableNotification(delay);
            }

            @Override
            public void disableNotification() {
                TemperatureHumidityType.this.disableNotification();
            }

            private void setTemperature(final float temperature) {
                setValue(temperature);
            }
        }

        /**
         * Forwards calls the same way as TemperatureType; the value it receives has already been
         * clamped by adjustBatteryLevel.
         */
        public class BatteryLevelType extends ObservableValue<Byte> implements ISupportNotifications {
            protected BatteryLevelType() {
                super("battery level");
            }

            @Override
            public void read() {
                TemperatureHumidityType.this.read();
            }

            @Override
            public void enableNotification() {
                TemperatureHumidityType.this.enableNotification();
            }

            @Override
            public void enableNotification(int delay) {
                TemperatureHumidityType.this.enableNotification(delay);
            }

            @Override
            public void disableNotification() {
                TemperatureHumidityType.this.disableNotification();
            }

            private void setBatteryLevel(final byte batteryLevel) {
                setValue(batteryLevel);
            }
        }

        /**
         * Forwards calls the same way as TemperatureType; the value it receives has already been
         * clamped by adjustHumidity.
         */
        public class HumidityType extends ObservableValue<Byte> implements ISupportNotifications {
            protected HumidityType() {
                super("humidity");
            }

            @Override
            public void read() {
                TemperatureHumidityType.this.read();
            }

            @Override
            public void enableNotification() {
                TemperatureHumidityType.this.enableNotification();
            }

            @Override
            public void enableNotification(int delay) {
                TemperatureHumidityType.this.enableNotification(delay);
            }

            @Override
            public void disableNotification() {
                TemperatureHumidityType.this.disableNotification();
            }

            private void setHumidity(final byte humidity) {
                setValue(humidity);
            }
        }
    }

    /**
     * Bound to the temperature info characteristic, it drives the history fetch through mState in
     * this order: idle, temperature header, temperature data, humidity header, humidity data, then
     * idle again. Each step issues the read that produces the input for the next step.
     */
    public class TemperatureHumidityHistoryType extends CharacteristicValue<byte[]> {
        private final int STATE_IDLE = 0;
        private final int STATE_READING_TEMPERATURE_HEADER = 1;
        private final int STATE_READING_TEMPERATURE_DATA = 2;
        private final int STATE_READING_HUMIDITY_HEADER = 3;
        private final int STATE_READING_HUMIDITY_DATA = 4;

        private int mState;
        /**
         * Both lengths are sample counts, that is, header byte counts halved; the two lists gather
         * samples for the current fetch and are cleared when the matching header arrives.
         */
        private int mTemperatureDataLength;
        private int mHumidityDataLength;
        private List<Float> mTemperatureData;
        private List<Float> mHumidityData;

        private final TemperatureHistoryType mTemperatureHistory;
        private final HumidityHistoryType mHumidityHistory;

        public TemperatureHumidityHistoryType() {
            super("temperature history info", SmartClim.this, CHARACTERISTIC_SMARTCLIM_TEMPERATURE_INFO);

            mState = STATE_IDLE;
            mTemperatureData = new ArrayList<>(168); // 168 == 1 week
            mHumidityData = new ArrayList<>(168);
            mTemperatureHistory = new TemperatureHistoryType();
            mHumidityHistory = new HumidityHistoryType();
        }

        @Override
        public void read() {
            if (mState == STATE_IDLE) {
                mState = STATE_READING_TEMPERATURE_HEADER;
                super.read();
            }
        }

        @Override
        public void resetValue() {
            super.resetValue();
            mState = STATE_IDLE;
        }

        @Override
        protected byte[] getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] result = characteristic.getValue();
            collectHeader(result); // the info characteristic carries the temperature header
            return result;
        }

        @Override
        protected byte[] getCharacteristicFromValue(byte[] value) {
            throw new UnsupportedOperationException("Writing temperature/humidity history is not supported.");
        }

        /**
         * Reads an unsigned little-endian 16-bit value: the low byte is at offset and the high
         * byte at offset + 1, each lifted from -128..127 to 0..255. Example: 0x50, 0x01 gives 1 *
         * 256 + 80 = 336. Needs offset + 1 to lie inside the buffer.
         */
        private Integer getUInt16(final byte[] buffer, final int offset) {
            return ((int)buffer[offset + 1] >= 0 ? (int)buffer[offset + 1] : (int)buffer[offset + 1] + 256) * 256 + ((int)buffer[offset] >= 0 ? (int)buffer[offset] : (int)buffer[offset] + 256);
        }

        /**
         * Acts only in the two header states. The first two bytes are a byte count, halved into a
         * sample count, so 336 bytes mean 168 samples. A humidity count that differs from the
         * temperature count ends the fetch in idle without publishing a humidity history;
         * otherwise the first data chunk is requested.
         */
        protected void collectHeader(byte[] header) {
            Log.d(TAG, String.format("collectHeader (%d bytes, %s)", header == null ? 0 : header.length, getStateString()));

            if (mState == STATE_IDLE) return;

            if (mState == STATE_READING_TEMPERATURE_HEADER) {
                // A count of 0 still triggers one data read; collectData then finds the count
                // already met and moves straight on to the humidity stage.
                mTemperatureDataLength = getUInt16(header, 0) / 2;
                // Clearing does not touch the published history, because TemperatureHistory builds
                // its own item list from the floats it is given.
                mTemperatureData.clear();
                mState = STATE_READING_TEMPERATURE_DATA;

                Log.d(TAG, String.format("collectHeader (temperature) (%d bytes to read)", mTemperatureDataLength));

                readCharacteristic("temperature history data", CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY);
            } else if (mState == STATE_READING_HUMIDITY_HEADER) {
                mHumidityDataLength = getUInt16(header, 0) / 2;
                if (mTemperatureDataLength != mHumidityDataLength) {
                    // we don't expect this to be true, but --- just in case ---
                    Log.e(TAG, String.format("Inconsistent temperature/humidity length. Temperature %d, humidity %d.",
                            mTemperatureDataLength, mHumidityDataLength));
                    mState = STATE_IDLE;
                } else {
                    mHumidityData.clear();
                    mState = STATE_READING_HUMIDITY_DATA;

                    Log.d(TAG, String.format("collectHeader (humidity) (%d bytes to read)", mTemperatureDataLength));

                    readCharacteristic("humidity history data", CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY);
                }
            }
        }

        /**
         * Takes one chunk of two-byte samples for the series chosen by mState and stops at the
         * expected count, so surplus bytes in the last chunk are ignored. It then either requests
         * the next chunk or moves to the next state.
         */
        protected void collectData(byte[] data) {
            Log.d(TAG, String.format("collectData (%d bytes, %s)", data == null ? 0 : data.length, getStateString()));

            if (mState == STATE_IDLE) return;

            switch (mState) {
                case STATE_READING_TEMPERATURE_DATA:
                    for (int i = 0; i < data.length && mTemperatureData.size() != mTemperatureDataLength; i += 2) {
                        // Raw samples are in 1/32 degree with a 50-degree offset: raw 2400 gives
                        // 75 - 50 = 25.0. The rounding then keeps one decimal, so raw 2403 gives
                        // 25.09375, which is stored as 25.1.
                        float temperature = ((float)getUInt16(data, i) / 32f) - 50f;
                        // round to nearest 0.1
                        temperature = (float)Math.round(temperature * 10f) / 10f;
                        mTemperatureData.add(temperature);
                    }
                    Log.d(TAG, String.format("collectData (temperature): %d collected %d remaining",
                            mTemperatureData.size(), mTemperatureDataLength - mTemperatureData.size()));
                    if (mTemperatureData.size() == mTemperatureDataLength) {
                        // go on to read humidity
                        mState = STATE_READING_HUMIDITY_HEADER;
                        // The temperature history is published as soon as its series is complete,
                        // before the humidity stage starts.
                        mTemperatureHistory.setTemperatureHistory(new TemperatureHistory(mTemperatureData));
                        readCharacteristic("humidity history info", CHARACTERISTIC_SMARTCLIM_HUMIDITY_INFO);
                    } else {
                        // fetch more temperature data
                        readCharacteristic("temperature history data", CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY);
                    }
                    break;
                case STATE_READING_HUMIDITY_DATA:
                    for (int i = 0; i < data.length && mHumidityData.size() != mHumidityDataLength; i += 2) {
                        // Humidity samples are stored as the raw unsigned 16-bit value with no
                        // scaling.
                        float humidity = (float)getUInt16(data, i);
                        mHumidityData.add(humidity);
                    }
                    Log.d(TAG, String.format("collectData (humidity): %d collected %d remaining",
                            mHumidityData.size(), mHumidityDataLength - mHumidityData.size()));
                    if (mHumidityData.size() == mHumidityDataLength) {
                        mState = STATE_READING_TEMPERATURE_HEADER;
                        // The humidity history is built from the temperature history value
                        // published earlier in the same fetch, so the temperature stage must
                        // finish first.
                        mHumidityHistory.setHumidityHistory(new HumidityHistory(mTemperatureHistory.captureValue().getValue(), mHumidityData));
                        // we are done, go to idle
                        mState = STATE_IDLE;
                    } else {
                        // fetch more humidity data from the same history characteristic
                        readCharacteristic("temperature history data", CHARACTERISTIC_SMARTCLIM_TEMPERATURE_HUMIDITY_HISTORY);
                    }
                    break;
            }
        }

        /**
         * Names the state for log lines; any other value is printed as its number.
         */
        private String getStateString() {
            final String result;
            switch (mState) {
                case STATE_IDLE:
                    result = "STATE_IDLE";
                    break;
                case STATE_READING_TEMPERATURE_HEADER:
                    result = "STATE_READING_TEMPERATURE_HEADER";
                    break;
                case STATE_READING_TEMPERATURE_DATA:
                    result = "STATE_READING_TEMPERATURE_DATA";
                    break;
                case STATE_READING_HUMIDITY_HEADER:
                    result = "STATE_READING_HUMIDITY_HEADER";
                    break;
                case STATE_READING_HUMIDITY_DATA:
                    result = "STATE_READING_HUMIDITY_DATA";
                    break;
                default:
                    result = Integer.toString(mState);
                    break;
            }
            return result;
        }

        public TemperatureHistoryType getTemperatureHistory() {
            return mTemperatureHistory;
        }

        public HumidityHistoryType getHumidityHistory() {
            return mHumidityHistory;
        }

        /**
         * A read on either history value starts the shared fetch, subject to the idle check in the
         * container's read().
         */
        public class TemperatureHistoryType extends ObservableValue<TemperatureHistory> {
            protected TemperatureHistoryType() {
                super("temperature history");
            }

            @Override
            public void read() {
                TemperatureHumidityHistoryType.this.read();
            }

            private void setTemperatureHistory(final TemperatureHistory temperatureHistory) {
                setValue(temperatureHistory);
            }
        }

        public class HumidityHistoryType extends ObservableValue<HumidityHistory> {
            protected HumidityHistoryType() {
                super("humidity history");
            }

            @Override
            public void read() {
                TemperatureHumidityHistoryType.this.read();
            }

            private void setHumidityHistory(final HumidityHistory humidityHistory) {
                setValue(humidityHistory);
            }
        }
    }

    /**
     * Name characteristic built with getNameMaxLength (18) as its limit; canRead returning false
     * marks it as not readable.
     */
    private class DeviceNameType extends CharacteristicStringValue {
        public DeviceNameType() {
            super("climName", SmartClim.this, CHARACTERISTIC_SMARTCLIM_NAME_CHANGE_PROFILE, getNameMaxLength());
        }

        @Override
        public boolean canRead() {
            return false;
        }
    }

    /**
     * Write-only trigger: reading throws, and only true can be written.
     */
    private class ImageRebootType extends CharacteristicValue<Boolean> {
        public ImageRebootType() {
            super("image boot", SmartClim.this, CHARACTERISTIC_SMARTCLIM_OAD_IMAGE_REBOOT_CHARACTERISTIC, false);
        }

        @Override
        protected Boolean getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
            throw new UnsupportedOperationException("SmartClim can only be put into image reboot mode.");
        }

        @Override
        protected byte[] getCharacteristicFromValue(Boolean value) {
            if (!value) {
                throw new UnsupportedOperationException("SmartClim can only be put into image reboot mode.");
            }

            setReconnect();
            return new byte[]{0x00};
        }

        /**
         * Stores the value through the base setValue; onStateChanged calls this on every connect.
         */
        public void setImageReboot(boolean imageReboot) {
            super.setValue(imageReboot);
        }
    }
}
