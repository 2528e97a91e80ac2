/*
 * Holds one immutable motion interval: its start and end times, whether motion was detected, and
 * text forms of both times computed once at construction.
 */
package com.lorriro.smartpad.devices.smartplug;

public class MotionHistoryItem {
    /**
     * Null endpoints are rejected with IllegalArgumentException, so equals and the string fields
     * can rely on them.
     */
    public MotionHistoryItem(final HourMinute from, final HourMinute to, final boolean detected) {
        if (from == null) {
            throw new IllegalArgumentException("from is missing.");
        }

        if (to == null) {
            throw new IllegalArgumentException("to is missing.");
        }

        mFrom = from;
        mTo = to;
        mDetected = detected;
        // The strings come from HourMinute.toString here, so the getters and toString never render
        // them again.
        mFromString = mFrom.toString();
        mToString = mTo.toString();
    }

    public HourMinute getFrom() {
        return mFrom;
    }

    public HourMinute getTo() {
        return mTo;
    }

    public boolean getDetected() {
        return mDetected;
    }

    public String getFromString() {
        return mFromString;
    }

    public String getToString() {
        return mToString;
    }

    @Override
    public String toString() {
        return String.format("%s - %s", mFromString, mToString);
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = this == o;

        if (!result) {
            result = o instanceof MotionHistoryItem;

            if (result) {
                MotionHistoryItem that = (MotionHistoryItem) o;

                // Compares the flag and both endpoints; the cached strings take no part.
                result = (mDetected == that.mDetected) && mFrom.equals(that.mFrom) && mTo.equals(that.mTo);
            }
        }

        return result;
    }

    private final HourMinute mFrom;
    private final HourMinute mTo;
    private final boolean mDetected;
    private final String mFromString;
    private final String mToString;
}
