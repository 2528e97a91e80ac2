/*
 * Formats humidity readings as whole percentages. A reading without a value becomes the localized
 * missing text.
 */
package com.lorriro.smartpad.utils;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.library.R;

import java.util.Locale;

import pl.zalbeno.bluetoothle.ObservableValue;

public final class HumidityUtils {
    private HumidityUtils() {
    }

    public static String getHumidityString(ObservableValue.CapturedValue<Byte> value) {
        if (!value.hasValue()) {
            Application application = Application.getInstance();
            return application.getString(R.string.humidity_missing);
        }

        // The Byte is unboxed and widened to float to reuse the numeric formatter.
        return getHumidityString(value.getValue());
    }

    public static String getHumidityString(float humidity) {
        // Rounds half up and appends a literal percent sign, so 45.5 becomes "46%".
        return String.format(Locale.getDefault(), "%d%%", Math.round(humidity));
    }
}
