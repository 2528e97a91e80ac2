/*
 * Converts a time-slot schedule between a BLE characteristic byte layout and a TimeSlots object.
 * Reading and writing use the same layout: a mode byte, a slot-count byte, then four bytes per
 * slot holding start time, start weekday flags, end time and end weekday flags. Times are packed
 * as hours * 6 + minutes / 10. When reading, a slot is kept only if its start and end flags are
 * equal, and each of the seven low flag bits becomes one weekday on the slot.
 */
package com.lorriro.smartpad.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lorriro.smartpad.devices.smartplug.HourMinute;
import com.lorriro.smartpad.devices.smartplug.TimeSlot;
import com.lorriro.smartpad.devices.smartplug.TimeSlots;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.diagnostics.Log;

public class TimeSlotsType extends CharacteristicValue<TimeSlots> {
    private static final String TAG = "TimeSlotsType";

    public TimeSlotsType(BluetoothLeDevice parent, UUID characteristicType) {
        super("time slots", parent, characteristicType);
    }

    @Override
    protected TimeSlots getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        int offset = 0;
        // The first byte is the mode handed to TimeSlots. Each offset++ moves one byte forward,
        // and every field is read as an unsigned byte (0 to 255).
        TimeSlots timeSlots = new TimeSlots(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++));
        int count = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        for (int i = 0; i < count; i++) {
            int startTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            int startDayOfWeekFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            int endTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
            int endDayOfWeekFlags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);

            // A TimeSlot holds a single set of days, so a slot whose start and end flags differ is
            // dropped. The returned count can therefore be lower than the count byte.
            if (startDayOfWeekFlags != endDayOfWeekFlags) {
                Log.w(TAG, String.format("Unsupported start/end weekday flags: start %d, end %d", startDayOfWeekFlags, endDayOfWeekFlags));
                continue;
            }

            TimeSlot timeSlot = new TimeSlot(
                    new HourMinute(getHour(startTime), getMinute(startTime)),
                    new HourMinute(getHour(endTime), getMinute(endTime)));

            // Only the bits 1 through 64 are tested, so the 128 bit that the writer adds is never
            // turned into a day.
            addWeekDay(timeSlot, startDayOfWeekFlags, 1);
            addWeekDay(timeSlot, startDayOfWeekFlags, 2);
            addWeekDay(timeSlot, startDayOfWeekFlags, 4);
            addWeekDay(timeSlot, startDayOfWeekFlags, 8);
            addWeekDay(timeSlot, startDayOfWeekFlags, 16);
            addWeekDay(timeSlot, startDayOfWeekFlags, 32);
            addWeekDay(timeSlot, startDayOfWeekFlags, 64);

            timeSlots.addItem(timeSlot);
        }

        return timeSlots;
    }

    @Override
    protected byte[] getCharacteristicFromValue(TimeSlots value) {
        if (value == null)
            throw new IllegalArgumentException("value is missing.");

        // 58 bytes hold the 2 header bytes plus 14 slots of 4 bytes each. Bytes after the last
        // written slot stay zero.
        byte[] timeSlots = new byte[58];
        int indexToWrite = 0;
        timeSlots[indexToWrite++] = (byte) value.getMode();
        timeSlots[indexToWrite++] = (byte) value.getCount();
        for (int i = 0; i < value.getCount(); i++) {
            TimeSlot slot = value.getItem(i);
            // weekday flags are sent with the high bit (128) set
            timeSlots[indexToWrite++] = (byte) (slot.getFrom().getHour() * 6 + slot.getFrom().getMinute() / 10);
            timeSlots[indexToWrite++] = (byte) (slot.getDaysOfWeek() + 128);
            timeSlots[indexToWrite++] = (byte) (slot.getTo().getHour() * 6 + slot.getTo().getMinute() / 10);
            timeSlots[indexToWrite++] = (byte) (slot.getDaysOfWeek() + 128);
        }

        return timeSlots;
    }

    /**
     * Example: 45 / 6 gives hour 7.
     */
    private int getHour(int time) {
        // Time slot format is hours * 6 + minutes/10. That is value between 0-143
        return time / 6;
    }

    /**
     * Example: 45 % 6 = 3, which becomes 30 minutes.
     */
    private int getMinute(int time) {
        // Time slot format is hours * 6 + minutes/10. That is value between 0-143
        return (time % 6) * 10;
    }

    /**
     * A day is added only when all of its bits are set in the flags. For the single-bit values
     * passed here, that is a plain bit test.
     */
    private void addWeekDay(TimeSlot timeSlot, int dayOfWeekFlags, int dayOfWeek) {
        if ((dayOfWeekFlags & dayOfWeek) == dayOfWeek)
            timeSlot.addDayOfWeek(dayOfWeek);
    }
}
