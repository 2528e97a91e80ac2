/*
 * Converts between Celsius and Fahrenheit and formats readings with a localized unit suffix. The
 * two unit codes are plain ints, and codes outside them throw IllegalArgumentException in the
 * unit-name lookup and in conversion between different units. The from-Celsius formatters convert
 * first and then format, while the plain formatters take the value as already being in the
 * preferred unit.
 */
package com.lorriro.smartpad.utils;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.library.R;

import java.util.Locale;

import pl.zalbeno.bluetoothle.ObservableValue;

public final class TemperatureUtils {
    public static final int TEMPERATURE_UNIT_CELSIUS = 1;
    public static final int TEMPERATURE_UNIT_FAHRENHEIT = 2;

    private TemperatureUtils() {
    }

    public static float convertTemperature(float temperature, int sourceUnit, int targetUnit) {
        // Equal codes return the input unchanged, even when the code is unsupported, so
        // convertTemperature(5, 3, 3) returns 5.
        if (sourceUnit == targetUnit)
            return temperature;

        // Only the target is checked. When the units differ, the source is treated as the other
        // supported unit.
        switch (targetUnit) {
            case TEMPERATURE_UNIT_CELSIUS:
                return fahrenheitToCelsius(temperature);

            case TEMPERATURE_UNIT_FAHRENHEIT:
                return celsiusToFahrenheit(temperature);

            default:
                throw new IllegalArgumentException(String.format("Unsupported temperature unit %d.", targetUnit));
        }
    }

    public static float convertTemperatureFromCelsius(float celsius, int targetUnit) {
        return convertTemperature(celsius, TEMPERATURE_UNIT_CELSIUS, targetUnit);
    }

    public static float convertTemperatureToCelsius(float temperature, int sourceUnit) {
        return convertTemperature(temperature, sourceUnit, TEMPERATURE_UNIT_CELSIUS);
    }

    private static float celsiusToFahrenheit(float celsius) {
        // 100 °C gives 32 + 180 = 212 °F.
        return 32.0F + 1.8F * celsius;
    }

    private static float fahrenheitToCelsius(float fahrenheit) {
        // The factor is 5/9 as a float, so 212 °F gives 100 °C.
        return 0.5555556F * (fahrenheit - 32.0F);
    }

    public static String getTemperatureUnitString(int unit) {
        Application application = Application.getInstance();
        switch (unit) {
            case TEMPERATURE_UNIT_CELSIUS:
                return application.getString(R.string.temperature_unit_celsius);

            case TEMPERATURE_UNIT_FAHRENHEIT:
                return application.getString(R.string.temperature_unit_fahrenheit);

            default:
                throw new IllegalArgumentException(String.format("Unsupported temperature unit %d.", unit));
        }
    }

    public static String getTemperatureString(ObservableValue.CapturedValue<Float> value, int preferredUnit) {
        if (!value.hasValue()) {
            Application application = Application.getInstance();
            return application.getString(R.string.temperature_missing);
        }

        return getTemperatureString(value.getValue(), preferredUnit);
    }

    public static String getTemperatureString(float value, int preferredUnit) {
        String unit = getTemperatureUnitString(preferredUnit);
        // One decimal place, using the default locale's separator, so 21.46 becomes "21.5"
        // followed by the unit text.
        return String.format(Locale.getDefault(), "%.1f%s", value, unit);
    }

    public static String getTemperatureStringFromCelsius(ObservableValue.CapturedValue<Float> value, int preferredUnit) {
        if (!value.hasValue()) {
            Application application = Application.getInstance();
            return application.getString(R.string.temperature_missing);
        }

        return getTemperatureStringFromCelsius(value.getValue(), preferredUnit);
    }

    public static String getTemperatureStringFromCelsius(float valueInCelsius, int preferredUnit) {
        // An unsupported preferredUnit throws here before any formatting is done.
        float value = convertTemperature(valueInCelsius, TEMPERATURE_UNIT_CELSIUS, preferredUnit);
        return getTemperatureString(value, preferredUnit);
    }
}
