/*
 * Holds the non-null on and off times that SmartLite.setTimer packs into its timer frame.
 */
package com.lorriro.smartpad.devices.smartlite;

import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.HourMinute;

public class Timer {

    private final HourMinute mOn;
    private final HourMinute mOff;

    public Timer(final HourMinute on, final HourMinute off) {
        Check.Argument.isNotNull(on, "on");
        Check.Argument.isNotNull(off, "off");

        mOn = on;
        mOff = off;
    }

    public HourMinute getOn() {
        return mOn;
    }

    public HourMinute getOff() {
        return mOff;
    }
}
