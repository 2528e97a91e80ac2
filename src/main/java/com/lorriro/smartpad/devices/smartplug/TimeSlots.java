/*
 * Keeps an ordered list of up to 14 time slots together with a mode number, which is stored
 * unchanged. Slots are added at the end and read or removed by index.
 */
package com.lorriro.smartpad.devices.smartplug;

import java.util.ArrayList;

public class TimeSlots {

    public static final int MAX_TIME_SLOTS = 14;

    private final int mMode;
    private final ArrayList<TimeSlot> mItems;

    public TimeSlots(int mode) {
        mMode = mode;
        mItems = new ArrayList<TimeSlot>(MAX_TIME_SLOTS);
    }

    public int getMode() {
        return mMode;
    }

    public int getCount() {
        return mItems.size();
    }

    public void addItem(TimeSlot timeSlot) {
        if (timeSlot == null) throw new IllegalArgumentException("timeSlot is missing.");
        // A fifteenth slot throws IllegalStateException rather than growing the list.
        if (mItems.size()>=MAX_TIME_SLOTS) throw new IllegalStateException("Maximum number of time " +
                "slots has been reached.");

        mItems.add(timeSlot);
    }

    /**
     * Later slots shift down by one; an index outside 0..count-1 throws IndexOutOfBoundsException.
     */
    public TimeSlot removeItem(int location) {
        return mItems.remove(location);
    }

    public TimeSlot getItem(int location) {
        return mItems.get(location);
    }

    @Override
    public String toString() {

        return String.format("time slots: mode %d, count %d", mMode, mItems.size());
    }
}
