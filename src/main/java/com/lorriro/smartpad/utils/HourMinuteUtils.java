/*
 * Formats an hour and minute pair through the localized hour_minute_format resource.
 */
package com.lorriro.smartpad.utils;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.library.R;

import pl.zalbeno.utils.HourMinute;

public final class HourMinuteUtils {
    public static String getHourMinuteString(HourMinute value) {
        // A missing value is shown as midnight instead of failing.
        if (value == null)
            value = HourMinute.MIDNIGHT;

        return String.format(
                Application.getInstance().getString(R.string.hour_minute_format),
                value.getHour(), value.getMinute());
    }
}
