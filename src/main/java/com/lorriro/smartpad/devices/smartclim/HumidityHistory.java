/*
 * Builds calibrated humidity values from raw readings, creating one item per temperature-history
 * item with the same timestamp. Items whose temperature is missing get HUMIDITY_MISSING, and their
 * raw reading is not used. Each other raw value is scaled, corrected by a quadratic, compensated
 * for temperature only between 15 and 50 degrees, and clamped to 0 to 99.
 */
package com.lorriro.smartpad.devices.smartclim;

import java.util.ArrayList;
import java.util.List;

public class HumidityHistory {
    public static final int HISTORY_MISSING = (-1);
    private static final float Q1 = 0.00237f;
    private static final float Q0 = 0.1973f;
    private static final float A2 = -0.00393f;
    private static final float A1 = 0.4008f;
    private static final float A0 = -4.7844f;
    private final List<HumidityHistoryItem> mItems;

    public HumidityHistory(TemperatureHistory temperatureHistory, List<Float> rawHumidityRead) {
        if (temperatureHistory == null)
            throw new IllegalArgumentException("temperatureHistory is missing.");
        if (rawHumidityRead == null)
            throw new IllegalArgumentException("history is missing.");

        mItems = new ArrayList<>();
        // The raw list is read in reverse. With count 3, item 0 uses raw index 2. The raw list
        // needs at least count entries at the indexes that get used, or get throws.
        for (int i = 0; i < temperatureHistory.count(); i++) {
            TemperatureHistoryItem temperatureItem = temperatureHistory.getItem(i);
            float humidity = HumidityHistoryItem.HUMIDITY_MISSING;
            if (!temperatureItem.isTemperatureMissing()) {
                // raw history is stored newest first
                float rawHumidityHistoryItem = rawHumidityRead.get(temperatureHistory.count() - i - 1);
                // Example: a raw value of 1024 gives 1024 / 16 - 24 = 40.
                float rawHumidity = rawHumidityHistoryItem / 16.0f - 24.0f;
                // For 40, the correction is -0.00393 * 1600 + 0.4008 * 40 - 4.7844 ≈ 4.96, so
                // humidity ≈ 35.04.
                humidity = rawHumidity - (A2 * rawHumidity * rawHumidity + A1 * rawHumidity + A0);
                if (temperatureItem.getTemperature() >= 15.0f && temperatureItem.getTemperature() <= 50.0f) {
                    float temperature = temperatureItem.getTemperature();
                    // At 30 degrees there is no change. At 40 degrees, 35.04 gains 10 * (0.1973 +
                    // 0.00237 * 35.04) ≈ 2.80, giving about 37.84.
                    humidity = humidity + (temperature - 30.0f) * (Q0 + Q1 * humidity);
                }
                humidity = adjustHumidity(humidity);
            }
            mItems.add(new HumidityHistoryItem(temperatureItem.getWhen(), humidity));
        }
    }

    public int count() {
        return mItems.size();
    }

    public HumidityHistoryItem getItem(int i) {
        return mItems.get(i);
    }

    /**
     * Returns -1 when the history is empty or every item is missing.
     */
    public int firstItemWithHumidity() {
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).isHumidityMissing())
                return i;
        }

        return -1;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof HumidityHistory))
            return false;

        HumidityHistory otherHumidityHistory = (HumidityHistory) other;

        if (mItems.size() != otherHumidityHistory.mItems.size())
            return false;

        // Items are compared in order, so the same items in a different order are not equal.
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).equals(otherHumidityHistory.mItems.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Example: 104 becomes 99 and -2 becomes 0. After the clamp, a calibrated value can never
     * equal the -1 missing marker.
     */
    private float adjustHumidity(float humidity) {
        return Math.max(0.0f, Math.min(99.0f, humidity));
    }
}
