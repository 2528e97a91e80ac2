/*
 * Holds one humidity reading and its timestamp, using -1 as the missing marker. The date and time
 * strings are formatted once in the constructor, so later changes to the passed Calendar are not
 * reflected in them.
 */
package com.lorriro.smartpad.devices.smartclim;

import java.util.Calendar;

public class HumidityHistoryItem {
    /**
     * The marker is compared with exact float equality, so only exactly -1.0f counts as missing.
     */
    public static final float HUMIDITY_MISSING = (-1) + 0.0f;
    private final Calendar mWhen;
    private final float mHumidity;
    private final String mDateString;
    private final String mTimeString;

    public HumidityHistoryItem(Calendar when, float humidity) {
        if (when == null)
            throw new IllegalArgumentException("when is missing.");

        mWhen = when;
        mHumidity = humidity;
        // Calendar.MONTH counts from zero, so March 5 formats as "03/05".
        mDateString = String.format("%02d/%02d", mWhen.get(Calendar.MONTH) + 1, mWhen.get(Calendar.DAY_OF_MONTH));
        mTimeString = String.format("%02d:%02d", mWhen.get(Calendar.HOUR_OF_DAY), mWhen.get(Calendar.MINUTE));
    }

    public Calendar getWhen() {
        return mWhen;
    }

    /**
     * Throws for missing readings, so callers check isHumidityMissing first.
     */
    public float getHumidity() {
        if (this.isHumidityMissing())
            throw new IllegalStateException("humidity is missing.");

        return mHumidity;
    }

    public boolean isHumidityMissing() {
        return mHumidity == HUMIDITY_MISSING;
    }

    public String getDateString() {
        return mDateString;
    }

    public String getTimeString() {
        return mTimeString;
    }

    @Override
    public String toString() {
        return
                mHumidity == HUMIDITY_MISSING ?
                        String.format("%s %s - missing", mDateString, mTimeString) :
                        String.format("%s %s - %f%%", mDateString, mTimeString, mHumidity);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof HumidityHistoryItem))
            return false;

        HumidityHistoryItem otherTemperatureHistoryItem = (HumidityHistoryItem) other;
        // The date and time strings are not compared because they come from mWhen. Humidity uses
        // exact float comparison.
        if (!mWhen.equals(otherTemperatureHistoryItem.mWhen))
            return false;
        if (mHumidity != otherTemperatureHistoryItem.mHumidity)
            return false;

        return true;
    }
}
