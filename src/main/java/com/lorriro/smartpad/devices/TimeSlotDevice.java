package com.lorriro.smartpad.devices;

import com.lorriro.smartpad.devices.smartplug.TimeSlots;

import pl.zalbeno.bluetoothle.CharacteristicValue;

/**
 * Interface of a device that supports time slots.
 */
public interface TimeSlotDevice {
    /**
     * Implemented by devices whose time slots are exposed as one characteristic value.
     */
    CharacteristicValue<TimeSlots> timeSlots();
}
