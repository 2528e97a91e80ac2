/*
 * Models a plug with motion, humidity and temperature sensors, exposing each as a characteristic
 * value object bound to a fixed UUID and owned by this device. Static helpers sort advertisement
 * bytes into pairing or normal mode before a device is built. Nested types decode three things:
 * motion history rotated to the current ten-minute slot, temperature history, and temperatures
 * sent as signed tenths of a degree. resetDeviceData clears every cached value. The pairing check
 * marks a device showing exactly five services as remote instead of checking pairing.
 */
package com.lorriro.smartpad.devices.smartplug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.TimeSlotsType;

import java.util.Calendar;
import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicBooleanValue;
import pl.zalbeno.bluetoothle.CharacteristicByteValue;
import pl.zalbeno.bluetoothle.CharacteristicFloatValue;
import pl.zalbeno.bluetoothle.CharacteristicIntValue;
import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;

/**
 * The class represents SmartPlug device with motion, temperature and humidity sensors.
 */
public class SmartPlug extends SmartBasePlug implements TimeSlotDevice {
    /**
     * Field initializers run after super returns, so the characteristic objects below do not exist
     * while the base constructor runs.
     */
    public SmartPlug(final Context context, final BluetoothAdapter bluetoothAdapter, final String address) {
        super(context, bluetoothAdapter, address);
    }

    @Override
    protected CharacteristicStringValue createDeviceName() {
        // Bound through getPlugNameCharacteristic and capped at getNameMaxLength, so overriding
        // either one changes the name value.
        return new CharacteristicStringValue("plugName", this, getPlugNameCharacteristic(), getNameMaxLength());
    }

    @Override
    public int getNameMaxLength() {
        return 16;
    }

    @Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_PLUG;
    }

    @Override
    protected UUID getPlugNameCharacteristic() {
        return CHARACTERISTIC_SMARTPLUG_PLUG_NAME;
    }

    public CharacteristicBooleanValue motion() {
        return mMotion;
    }

    public CharacteristicIntValue motionDuration() {
        return mMotionDuration;
    }

    /**
     * Each decoded history is built against the phone's current time of day.
     */
    public MotionHistoryType motionHistory() {
        return mMotionHistory;
    }

    public CharacteristicByteValue humidity() {
        return mHumidity;
    }

    public CharacteristicFloatValue temperatureDirect() {
        return mTemperatureDirect;
    }

    public CharacteristicFloatValue targetTemperature() {
        return mTargetTemperature;
    }

    public CharacteristicFloatValue minimumTemperature() {
        return mMinimumTemperature;
    }

    public CharacteristicBooleanValue useGradient() {
        return mUseGradient;
    }

    public TemperatureHistoryType temperatureHistory() {
        return mTemperatureHistory;
    }

    public CharacteristicByteValue timeSlotsMode() {
        return mTimeSlotsMode;
    }

    @Override
    public CharacteristicValue<TimeSlots> timeSlots() {
        return mTimeSlots;
    }

    public static DiscoveryResult isSupportedBy(final byte[] advertisement) {
        // Returns PAIRING_MODE, NORMAL_MODE, or null when the advertisement matches neither.
        DiscoveryResult result;

        // Pairing mode is tested first; both byte patterns begin 0x0d, 0x00 and differ from the
        // third byte on. The profile service UUID alone also counts as pairing mode.
        if (isPairAble(advertisement) || matchesManufacturerData(advertisement, ADVERTISED_DATA_PAIRING_MODE)) {
            result = DiscoveryResult.PAIRING_MODE;
        } else if (matchesManufacturerData(advertisement, ADVERTISED_DATA_NORMAL_MODE)) {
            result = DiscoveryResult.NORMAL_MODE;
        } else {
            result = null;
        }

        return result;
    }

    public static boolean isPairAble(final byte[] advertisement) {
        boolean result = false;

        // True as soon as any advertised service UUID equals the profile service; false when none
        // does.
        for (UUID uuid : BluetoothLeDevice.getServiceUuids(advertisement)) {
            if (SERVICE_SMARTPLUG_PROFILE.equals(uuid)) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    protected void resetDeviceData() {
        // Every characteristic field of this class is listed here so that no cached value survives
        // a reset; a new field needs a line here too.
        super.resetDeviceData();

        mMotion.resetValue();
        mMotionDuration.resetValue();
        mMotionHistory.resetValue();
        mHumidity.resetValue();
        mTemperatureDirect.resetValue();
        mTargetTemperature.resetValue();
        mMinimumTemperature.resetValue();
        mUseGradient.resetValue();
        mTemperatureHistory.resetValue();
        mTimeSlotsMode.resetValue();
        mTimeSlots.resetValue();
    }

    @Override
    protected boolean isValidName(final ObservableValue.CapturedValue<String> name) {
        // Rejects REMOTE_NAME in addition to whatever the base class rejects.
        return super.isValidName(name) && !name.getValue().equals(REMOTE_NAME);
    }

    @Override
    protected String getLogPrefix() {
        // Produces prefixes of the form "name [address] - " for log lines.
        return String.format("%s [%s] - ", getName(), getAddress());
    }

    @Override
    protected boolean checkParing() {
        boolean result;

        // A device showing exactly REMOTE_SERVICE_COUNT services skips the base pairing check, is
        // flagged as remote and reports not paired.
        if (countService() != REMOTE_SERVICE_COUNT) {
            result = super.checkParing();
        } else {
            setRemote(true);

            result = false;
        }

        return result;
    }

    /**
     * Read-only wrapper for the motion history characteristic; as an inner class it holds a
     * reference to the enclosing plug.
     */
    public class MotionHistoryType extends CharacteristicValue<MotionHistory> {
        public MotionHistoryType(final BluetoothLeDevice device) {
            super("motion history", device, CHARACTERISTIC_SMARTPLUG_MOTION_HISTORY);
        }

        @Override
        protected MotionHistory getValueFromCharacteristic(final BluetoothGattCharacteristic characteristic) {
            // The bytes are laid out by slot of the day; the offset makes the first item the slot
            // after the current one.
            return new MotionHistory(getOffset(), characteristic.getValue());
        }

        @Override
        protected byte[] getCharacteristicFromValue(final MotionHistory value) {
            // Writing is refused with an exception; the history can only be read.
            throw new UnsupportedOperationException("Writing motion history is not supported.");
        }

        private int getOffset() {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // At 14:37 this is 14 * 6 + 3 + 1 = 88, so items start at 14:40 and end with slot 87,
            // 14:30 to 14:40, the current slot. At 23:55 it is 144, which MotionHistory wraps to
            // slot 0.
            int offset = hour * 6 + minute / 10 + 1;

            return offset;
        }
    }

    /**
     * Read-only wrapper that hands the raw temperature history bytes to TemperatureHistory.
     */
    public class TemperatureHistoryType extends CharacteristicValue<TemperatureHistory> {
        public TemperatureHistoryType(final BluetoothLeDevice device) {
            super("temperature history", device, CHARACTERISTIC_SMARTPLUG_TEMPERATURE_ARRAY);
        }

        @Override
        protected TemperatureHistory getValueFromCharacteristic(final BluetoothGattCharacteristic characteristic) {
            return new TemperatureHistory(characteristic.getValue());
        }

        @Override
        protected byte[] getCharacteristicFromValue(final TemperatureHistory value) {
            throw new UnsupportedOperationException("Writing temperature history is not supported.");
        }
    }

    /**
     * Shared encoding for the direct, target and minimum temperature characteristics: signed
     * 16-bit little-endian tenths of a degree.
     */
    public abstract class TemperatureValue extends CharacteristicFloatValue {
        protected TemperatureValue(final String valueName, final BluetoothLeDevice device, final UUID uuid) {
            super(valueName, device, uuid);
        }

        @Override
        protected int getDefaultNotificationDelay() {
            // Overrides the base class's default notification delay for all three temperature
            // values.
            return TEMPERATURE_NOTIFICATION_DELAY;
        }

        @Override
        protected Float getValueFromCharacteristic(final BluetoothGattCharacteristic characteristic) {
            // Android reads FORMAT_SINT16 little-endian at offset 0, so a raw 215 gives 21.5.
            return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0) / 10.0f;
        }

        @Override
        protected byte[] getCharacteristicFromValue(final Float value) {
            // The cast truncates toward zero, so 21.57 becomes 215.
            int v = (int) (value * 10);

            // Low byte first, matching the read: 30.0 gives 300, sent as {44, 1}.
            return new byte[] {(byte) (v % 256), (byte) (v / 256)};
        }

        public static final int TEMPERATURE_NOTIFICATION_DELAY = 20;
    }

    public class TemperatureDirect extends TemperatureValue {
        public TemperatureDirect(final BluetoothLeDevice device) {
            super("temperature (direct)", device, CHARACTERISTIC_SMARTPLUG_TEMPERATURE_DIRECT);
        }
    }

    public class TargetTemperature extends TemperatureValue {
        public TargetTemperature(final BluetoothLeDevice device) {
            super("target temperature", device, CHARACTERISTIC_SMARTPLUG_TARGET_TEMPERATURE);
        }
    }

    public class MinimumTemperature extends TemperatureValue {
        public MinimumTemperature(final BluetoothLeDevice device) {
            super("minimum temperature", device, CHARACTERISTIC_SMARTPLUG_MINIMUM_TEMPERATURE);
        }
    }

    private static final String TAG = Debug.getClassTag(SmartPlug.class);

    /**
     * Both patterns are compared through matchesManufacturerData; the pairing pattern shares the
     * first two bytes of the normal one and differs from the third on.
     */
    private static final byte[] ADVERTISED_DATA_PAIRING_MODE = new byte[] {0x0d, 0x00, (byte) 0x82, 0x48, 0x4f, 0x4d, 0x45, 0x42, 0x45, 0x45};
    private static final byte[] ADVERTISED_DATA_NORMAL_MODE = new byte[] {0x0d, 0x00, 0x02};
    /**
     * Service count that checkParing treats as a remote device.
     */
    private static final int REMOTE_SERVICE_COUNT = 5;
    /**
     * Device name that isValidName rejects.
     */
    private static final String REMOTE_NAME = "Img Identify";


    public static final UUID SERVICE_SMARTPLUG_TEST = UUID.fromString("a8b3f000-4834-4051-89d0-3de95cddd318");
    public static final UUID SERVICE_SMARTPLUG_PAIRING = UUID.fromString("a8b3fb00-4834-4051-89d0-3de95cddd318");
    public static final UUID SERVICE_SMARTPLUG_HISTORY = UUID.fromString("a8b3fc00-4834-4051-89d0-3de95cddd318");
    public static final UUID SERVICE_SMARTPLUG_PLUG_SETTINGS = UUID.fromString("a8b3fd00-4834-4051-89d0-3de95cddd318");
    public static final UUID SERVICE_SMARTPLUG_PROFILE = UUID.fromString("a8b3fe00-4834-4051-89d0-3de95cddd318");
    public static final UUID SERVICE_SMARTPLUG_SENSOR_ACTUATOR = UUID.fromString("a8b3ff00-4834-4051-89d0-3de95cddd318");
    /**
     * Alias of the sensor/actuator service.
     */
    public static final UUID DISCOVERY_SERVICE = SERVICE_SMARTPLUG_SENSOR_ACTUATOR;

    public static final UUID CHARACTERISTIC_SMARTPLUG_SPI_FLASH_ID = UUID.fromString("a8b3f00a-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TEMPERATURE_ARRAY = UUID.fromString("a8b3fc01-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_MOTION_HISTORY = UUID.fromString("a8b3fc02-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_MOTION_HISTORY_ENABLE = UUID.fromString("a8b3fc03-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TIME_SLOTS = UUID.fromString("a8b3fe02-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TIME_SLOT_READ_SELECT = UUID.fromString("a8b3fe03-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TARGET_TEMPERATURE = UUID.fromString("a8b3fe05-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_HEATER_COOLER_MODE = UUID.fromString("a8b3fe06-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_MOTION_DURATION = UUID.fromString("a8b3fe07-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_SIMULATION_RANDOM_DELAY = UUID.fromString("a8b3fe08-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_USE_GRADIENT = UUID.fromString("a8b3fe09-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_MINIMUM_TEMPERATURE = UUID.fromString("a8b3fe0a-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_GRADIENT = UUID.fromString("a8b3fe0b-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TIME_TO_TARGET = UUID.fromString("a8b3fe0c-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_MOTION = UUID.fromString("a8b3ff01-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_HUMIDITY = UUID.fromString("a8b3ff02-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TEMPERATURE_DIRECT = UUID.fromString("a8b3ff03-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTPLUG_TEMPERATURE_FILTERED = UUID.fromString("a8b3ff05-4834-4051-89d0-3de95cddd318");

    /**
     * Each value is created with this device and its characteristic UUID, and each one is cleared
     * in resetDeviceData.
     */
    private final CharacteristicBooleanValue mMotion = new CharacteristicBooleanValue("motion", this, CHARACTERISTIC_SMARTPLUG_MOTION);
    private final CharacteristicIntValue mMotionDuration = new CharacteristicIntValue("motion duration", this, CHARACTERISTIC_SMARTPLUG_MOTION_DURATION);
    private final MotionHistoryType mMotionHistory = new MotionHistoryType(this);
    private final CharacteristicByteValue mHumidity = new CharacteristicByteValue("humidity", this, CHARACTERISTIC_SMARTPLUG_HUMIDITY);
    /**
     * The fully qualified type names the same nested class as the short names on the next lines.
     */
    private final com.lorriro.smartpad.devices.smartplug.SmartPlug.TemperatureDirect mTemperatureDirect = new com.lorriro.smartpad.devices.smartplug.SmartPlug.TemperatureDirect(this);
    private final com.lorriro.smartpad.devices.smartplug.SmartPlug.TargetTemperature mTargetTemperature = new TargetTemperature(this);
    private final com.lorriro.smartpad.devices.smartplug.SmartPlug.MinimumTemperature mMinimumTemperature = new MinimumTemperature(this);
    private final CharacteristicBooleanValue mUseGradient = new CharacteristicBooleanValue("use gradient", this, CHARACTERISTIC_SMARTPLUG_USE_GRADIENT);
    private final com.lorriro.smartpad.devices.smartplug.SmartPlug.TemperatureHistoryType mTemperatureHistory = new TemperatureHistoryType(this);
    /**
     * The time slots mode value is bound to the time slot read-select characteristic, not to a
     * mode characteristic.
     */
    private final CharacteristicByteValue mTimeSlotsMode = new CharacteristicByteValue("time slots read mode", this, CHARACTERISTIC_SMARTPLUG_TIME_SLOT_READ_SELECT);
    /**
     * Time slots use the shared TimeSlotsType, returned by timeSlots for the TimeSlotDevice
     * interface.
     */
    private final TimeSlotsType mTimeSlots = new TimeSlotsType(this, CHARACTERISTIC_SMARTPLUG_TIME_SLOTS);
}
