package com.lorriro.smartpad.services.weather;

/**
 * Represents local weather conditions.
 */
public class LocalWeather {

    private final float mTemperature;
    private final float mHumidity;
    private final WeatherStatus mStatus;

    /**
     * Creates a new instance of {@link LocalWeather} class.
     * @param temperature Temperature (or {@link Float#NaN} if temperature is unavailable).
     * @param humidity Relative humidity (value between 0 and 100 inclusive, or {@link Float#NaN} if humidity is unavailable).
     * @param status Sky status, or {@code null} if status is unavailable.
     */
    public LocalWeather(float temperature, float humidity, WeatherStatus status) {
        // NaN fails both comparisons, so an unavailable humidity passes this check. Values outside
        // 0 to 100 throw.
        if (humidity < 0 || humidity > 100) {
            throw new IllegalArgumentException("humidity must be between 0 and 100 inclusive.");
        }
        mTemperature = temperature;
        mHumidity = humidity;
        mStatus = status;
    }

    /**
     * Gets temperature.
     * @return Temperature, or {@link Float#NaN} if unavailable.
     */
    public float getTemperature() {
        return mTemperature;
    }

    /**
     * Gets relative humidity.
     * @return Relative humidity (value between 0 and 100 inclusive), or {@link Float#NaN} if unavailable.
     */
    public float getHumidity() {
        return mHumidity;
    }

    /**
     * Gets sky status.
     * @return Sky status, or {@code null} if unavailable.
     */
    public WeatherStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return String.format("%f\u00B0C / %f%% / %s", mTemperature, mHumidity, mStatus.toString());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LocalWeather)) {
            return false;
        }
        LocalWeather lw = (LocalWeather)obj;
        // Uses == on floats, so two instances holding NaN never compare equal. Only the same
        // instance does.
        return mTemperature == lw.mTemperature && mHumidity == lw.mHumidity && mStatus == lw.mStatus;
    }
}
