/*
 * Holds one hourly temperature reading with its time, and formats a month/day label and an
 * hour:minute label once, at construction, for display. The reading Byte.MIN_VALUE marks an hour
 * with no data. getTemperature refuses to return that marker, so callers check
 * isTemperatureMissing first.
 */
package com.lorriro.smartpad.devices.smartplug;

import java.util.Calendar;

public class TemperatureHistoryItem {

    public static final int TEMPERATURE_MISSING = Byte.MIN_VALUE;

    private final Calendar mWhen;
    private final int mTemperature;
    private final String mDateString;
    private final String mTimeString;

    public TemperatureHistoryItem(Calendar when, int temperature) {
        if (when == null) throw new IllegalArgumentException("when is missing.");
        mWhen = when;
        mTemperature = temperature;
        // Calendar.MONTH counts from zero, hence the +1; 14:00 on 7 March gives "03/07" and
        // "14:00".
        mDateString = String.format("%02d/%02d",mWhen.get(Calendar.MONTH)+1,mWhen.get(Calendar.DAY_OF_MONTH));
        mTimeString = String.format("%02d:%02d",mWhen.get(Calendar.HOUR_OF_DAY),mWhen.get(Calendar.MINUTE));
    }

    public Calendar getWhen() {
        return mWhen;
    }

    /**
     * Throws IllegalStateException for a missing reading instead of returning the marker value.
     */
    public int getTemperature() {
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
        // For example "03/07 14:00 - 21°C", or "03/07 14:00 - missing" when there is no reading.
        return mTemperature == TEMPERATURE_MISSING ?
                String.format("%s %s - missing", mDateString, mTimeString) :
                String.format("%s %s - %d\u00B0C",mDateString,mTimeString,mTemperature);
    }

    @Override
    public boolean equals(Object o) {
        boolean res = this == o;

        if (!res && o instanceof TemperatureHistoryItem) {
            TemperatureHistoryItem p=(TemperatureHistoryItem)o;
            // Compares the full Calendar objects, not just the formatted labels.
            res = mWhen.equals(p.mWhen) && mTemperature==p.mTemperature;
        }

        return res;
    }
}
