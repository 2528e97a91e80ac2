/*
 * Restricts the base hour-and-minute value to ten-minute steps and lets it advance one step at a
 * time, wrapping past midnight.
 */
package com.lorriro.smartpad.devices.smartplug;

public class HourMinute extends pl.zalbeno.utils.HourMinute {

    public HourMinute(int hour, int minute) {
        super(hour, minute);

        if ((minute % 10) != 0) {
            throw new IllegalArgumentException("Minute must be 0, 10, 20, 30, 40 or 50.");
        }
    }

    public HourMinute getNext() {
        // 09:20 gives 09:30; 23:50 rolls the hour modulo 24 and gives 00:00.
        return new HourMinute(getMinute() < 50 ? getHour() : (getHour() + 1) % 24, getMinute() < 50 ? getMinute() + 10 : 0);
    }
}
