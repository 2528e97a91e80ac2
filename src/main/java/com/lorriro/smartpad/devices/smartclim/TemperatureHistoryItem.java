/*
 * Holds one timestamped temperature reading whose date and time labels are formatted once at
 * construction, with a sentinel value marking an absent reading that the getter refuses to return.
 */
package com.lorriro.smartpad.devices.smartclim;

import java.util.Calendar;

public class TemperatureHistoryItem {

    /**
     * Compared exactly, so any stored value of -50 is treated as missing.
     */
    public static final int TEMPERATURE_MISSING = -50;

    private final Calendar mWhen;
    private final float mTemperature;
    private final String mDateString;
    private final String mTimeString;

    public TemperatureHistoryItem(Calendar when, float temperature) {
        if (when == null) {
            throw new IllegalArgumentException("when is missing.");
        }

        mWhen = when;
        mTemperature = temperature;
        // Calendar.MONTH counts from zero, hence the +1; e.g. 5 March at 14:07 gives "03/05" here
        // and "14:07" below.
        mDateString = String.format("%02d/%02d", mWhen.get(Calendar.MONTH) + 1, mWhen.get(Calendar.DAY_OF_MONTH));
        mTimeString = String.format("%02d:%02d", mWhen.get(Calendar.HOUR_OF_DAY), mWhen.get(Calendar.MINUTE));
    }

    @SuppressWarnings("WeakerAccess")
    public Calendar getWhen() {
        return mWhen;
    }

    /**
     * Throws instead of returning the sentinel, so callers should check isTemperatureMissing
     * first.
     */
    public float getTemperature() {
        if (isTemperatureMissing()) {
            throw new IllegalStateException("temperature is missing.");
        }

        return mTemperature;
    }

    public boolean isTemperatureMissing() {
        return mTemperature == TEMPERATURE_MISSING;
    }

    public String getDateString() {
        return mDateString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    @Override
    public String toString() {
        // The %f format prints six decimals, e.g. a reading of 21.5 becomes "21.500000°C".
        return mTemperature == TEMPERATURE_MISSING
            ? String.format("%s %s - missing", mDateString, mTimeString)
            : String.format("%s %s - %f\u00B0C", mDateString, mTimeString, mTemperature);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TemperatureHistoryItem)) {
            return false;
        }

        TemperatureHistoryItem other = (TemperatureHistoryItem) o;
        // Uses Calendar.equals and exact float comparison; the cached strings come from mWhen, so
        // they need no separate check.
        return mWhen.equals(other.mWhen) &&
               mTemperature == other.mTemperature;
    }
}
