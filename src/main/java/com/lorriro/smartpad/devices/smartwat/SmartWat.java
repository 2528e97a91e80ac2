/*
 * Models one Bluetooth LE smart plug with power metering. It owns one value object per GATT
 * characteristic (power line, LED, time slots, consumption history, monthly history and low-rate
 * change times) and hands each one out through an accessor. Resetting device data resets all of
 * these values after the base class resets its own. A connection state change turns power-line
 * notifications on when connected and off when disconnected, then lets the base class handle the
 * change. The static isSupportedBy check sorts a BLE scan record into pairing mode, normal mode or
 * unsupported.
 */
package com.lorriro.smartpad.devices.smartwat;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.lorriro.smartpad.devices.ConsumptionHistoryType;
import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.MonthlyConsumptionHistoryType;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.TimeSlotsType;
import com.lorriro.smartpad.devices.smartplug.SmartBasePlug;
import com.lorriro.smartpad.devices.smartplug.TimeSlots;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicBooleanValue;
import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.HackNameCharacteristicStringValue;
import pl.zalbeno.bluetoothle.ISupportNotifications;
import pl.zalbeno.utils.ByteConverter;

/**
 * Adds the time-slot capability to the base plug; timeSlots() below fulfils the TimeSlotDevice
 * contract.
 */
public class SmartWat extends SmartBasePlug implements TimeSlotDevice {

    /**
     * Manufacturer-data patterns that isSupportedBy matches against scan records; the pairing
     * pattern is tested first.
     */
    private final static byte[] ADVERTISED_DATA_PAIRING_MODE = {0x0d, 0x00, (byte) 0x8a, 'H', 'O', 'M', 'E', 'B', 'E', 'E'};
    private final static byte[] ADVERTISED_DATA_NORMAL_MODE = {0x0d, 0x00, 0x0a};
    /**
     * UUID.fromString reads hex digits case-insensitively, so the mixed-case spellings here parse
     * to the same UUIDs as lowercase ones would.
     */
    public final static UUID CHARACTERISTIC_SMART_WAT_LED_ON_OFF = UUID.fromString("a8b3FF06-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMART_WAT_POWER_LINE = UUID.fromString("a8b3ff07-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMART_WAT_TIME_SLOTS = UUID.fromString("a8b3fe02-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMART_WAT_CONSUMPTION_HISTORY = UUID.fromString("a8b3FC07-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMART_WAT_MONTHLY_CONSUMPTION_HISTORY = UUID.fromString("a8b3FC08-4834-4051-89d0-3de95cddd318");
    public final static UUID CHARACTERISTIC_SMART_LOW_TIME_SLOT = UUID.fromString("a8b3FE0D-4834-4051-89d0-3de95cddd318");

    private static final String TAG = SmartWat.class.getSimpleName();

    /**
     * Each value object is bound to this device as owner and to one characteristic UUID from the
     * constants above.
     */
    private final PowerLineCharacteristicValue mPowerLine = new PowerLineCharacteristicValue("powerLine line status", this, CHARACTERISTIC_SMART_WAT_POWER_LINE);
    private final CharacteristicBooleanValue mLedOnOff = new CharacteristicBooleanValue("led_on_off", this, CHARACTERISTIC_SMART_WAT_LED_ON_OFF);
    private final TimeSlotsType mTimeSlots = new TimeSlotsType(this, CHARACTERISTIC_SMART_WAT_TIME_SLOTS);
    private final ConsumptionHistoryType mConsumptionHistoryType = new ConsumptionHistoryType(this, CHARACTERISTIC_SMART_WAT_CONSUMPTION_HISTORY);
    private final MonthlyConsumptionHistoryType mMonthlyConsumptionHistoryType = new MonthlyConsumptionHistoryType(this, CHARACTERISTIC_SMART_WAT_MONTHLY_CONSUMPTION_HISTORY);
    private final LowRateChangeTimesType mLowRateChangeTimesType = new LowRateChangeTimesType(this, CHARACTERISTIC_SMART_LOW_TIME_SLOT);

    public SmartWat(Context context, BluetoothAdapter bluetoothAdapter, String deviceAddress) {
        super(context, bluetoothAdapter, deviceAddress);
    }

    @Override
    protected CharacteristicStringValue createDeviceName() {
        // The device name is limited to the length that getNameMaxLength returns, which is 18
        // here.
        return new HackNameCharacteristicStringValue("plugName", this, getPlugNameCharacteristic(), getNameMaxLength());
    }

    public ConsumptionHistoryType consumptionHistory() {
        return mConsumptionHistoryType;
    }

    public MonthlyConsumptionHistoryType monthlyConsumptionHistory() {
        return mMonthlyConsumptionHistoryType;
    }

    public CharacteristicValue<LowRateChangeTimes> lowRateChangeTime() {
        return mLowRateChangeTimesType;
    }

    public CharacteristicValue<PowerLineStatus> powerLine() {
        return mPowerLine;
    }

    public CharacteristicBooleanValue ledOnOff() {
        return mLedOnOff;
    }

    @Override
    public CharacteristicValue<TimeSlots> timeSlots() {
        return mTimeSlots;
    }

    @Override
    protected void resetDeviceData() {
        super.resetDeviceData();

        mPowerLine.resetValue();
        mLedOnOff.resetValue();
        mTimeSlots.resetValue();
        mConsumptionHistoryType.resetValue();
        mMonthlyConsumptionHistoryType.resetValue();
        mLowRateChangeTimesType.resetValue();
    }

    @Override
    protected void onStateChanged() {
        // Only the connected and disconnected states change the power-line subscription; any other
        // state leaves it as it was, and the base handler runs in every case.
        if (getState() == STATE_CONNECTED) {
            mPowerLine.enableNotification();
        } else if (getState() == STATE_DISCONNECTED) {
            mPowerLine.disableNotification();
        }

        super.onStateChanged();
    }

    @Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_WAT;
    }

    /**
     * Read-only value for the power-line characteristic that also supports notifications; incoming
     * bytes are wrapped in a PowerLineStatus.
     */
    class PowerLineCharacteristicValue extends CharacteristicValue<PowerLineStatus> implements ISupportNotifications {

        public PowerLineCharacteristicValue(String name, BluetoothLeDevice owner, UUID characteristicUuid) {
            super(name, owner, characteristicUuid);
        }

        @Override
        protected PowerLineStatus getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
            return new PowerLineStatus(characteristic.getValue());
        }

        @Override
        protected byte[] getCharacteristicFromValue(PowerLineStatus value) {
            // Writing is refused, so any attempt to set this value fails with an unchecked
            // exception.
            throw new UnsupportedOperationException("Writing powerLine line is not supported.");
        }
    }

    /**
     * Returns PAIRING_MODE, NORMAL_MODE, or null when neither pattern matches, so callers must
     * handle null.
     */
    public static DiscoveryResult isSupportedBy(byte[] scanRecord) {

        // Builds a debug dump only: each byte becomes a space plus two hex digits, so bytes 0x0d
        // and 0x00 log as " 0d 00".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < scanRecord.length; ++i) {
            stringBuilder.append(' ');
            stringBuilder.append(String.format("%02x", ByteConverter.byteToInt(scanRecord[i])));
        }
        Log.d(TAG, "isSupportedBy: " + stringBuilder.toString() + " ");

        // Pairing mode is checked before normal mode, so a record matching both patterns is
        // reported as pairing.
        if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_PAIRING_MODE)) {
            return DiscoveryResult.PAIRING_MODE;
        }

        if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_NORMAL_MODE)) {
            return DiscoveryResult.NORMAL_MODE;
        }

        return null;
    }

    @Override
    public int getNameMaxLength() {
        // Maximum plug name length, used by createDeviceName.
        return 18;
    }
}
