/*
 * Formats power readings from the smart-wat device through the localized power resource string.
 */
package com.lorriro.smartpad.utils;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.devices.smartwat.PowerLineStatus;
import com.lorriro.smartpad.library.R;

import pl.zalbeno.bluetoothle.ObservableValue;

public final class PowerUtils {
    private PowerUtils() {
    }

    public static String getPowerLineString(ObservableValue.CapturedValue<PowerLineStatus> value) {
        if (!value.hasValue()) {
            Application application = Application.getInstance();
            // A reading without a value shows the same humidity_missing text that HumidityUtils
            // uses.
            return application.getString(R.string.humidity_missing);
        }

        Application application = Application.getInstance();
        // Only the consumption figure of the line status is passed to the format resource.
        return application.getString(R.string.power, value.getValue()
                .getPowerConsumtion());
    }

    public static String getPowerString(ObservableValue.CapturedValue<Float> value) {
        if (!value.hasValue()) {
            Application application = Application.getInstance();
            return application.getString(R.string.humidity_missing);
        }

        Application application = Application.getInstance();
        // The boxed Float is passed straight to the power format as its argument.
        return application.getString(R.string.power, value.getValue());
    }
}
