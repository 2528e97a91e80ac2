/*
 * Turns a newest-first list of hourly temperatures into items stamped with whole-hour times, then
 * reorders them oldest first. Input index 0 gets the current hour, with minutes, seconds and
 * milliseconds zeroed, and each later index gets one hour earlier. Items at the oldest end whose
 * temperature counts as missing are dropped before the list is reversed.
 */
package com.lorriro.smartpad.devices.smartclim;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TemperatureHistory {
    public static final int HISTORY_MISSING = -1;

    private final List<TemperatureHistoryItem> mItems;

    public TemperatureHistory(final List<Float> history) {
        if (history == null) {
            throw new IllegalArgumentException("history is missing.");
        }

        // construct array of items
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        mItems = new ArrayList<>();
        // Example at 14:35 with three values: they are stamped 14:00, 13:00 and 12:00.
        for (int i = 0; i < history.size(); i++) {
            Calendar when = (Calendar) now.clone();
            mItems.add(new TemperatureHistoryItem(when, history.get(i)));
            now.add(Calendar.HOUR_OF_DAY, -1);
        }

        // remove no data items from the end of the list, i.e. the oldest hours
        while (mItems.size() != 0 && mItems.get(mItems.size() - 1).isTemperatureMissing()) {
            mItems.remove(mItems.size() - 1);
        }

        // reverse mItems, so that first item is the oldest, and last is the newest
        for (int i = 0, j = mItems.size() - 1; i < j; i++, j--) {
            TemperatureHistoryItem temp = mItems.get(i);
            mItems.set(i, mItems.get(j));
            mItems.set(j, temp);
        }
    }

    public int count() {
        return mItems.size();
    }

    public TemperatureHistoryItem getItem(int location) {
        return mItems.get(location);
    }

    /**
     * After the trimming in the constructor, this returns 0 for any non-empty history and -1 for
     * an empty one.
     */
    public int firstItemWithTemperature() {
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).isTemperatureMissing()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Equal when both hold the same number of items and each pair, taken in order, is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TemperatureHistory)) return false;

        TemperatureHistory that = (TemperatureHistory)o;

        if (mItems.size() != that.mItems.size()) return false;
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).equals(that.mItems.get(i))) return false;
        }

        return true;
    }
}
