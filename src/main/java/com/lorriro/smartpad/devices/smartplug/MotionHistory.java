/*
 * Unpacks a bit-per-slot motion record covering 144 ten-minute slots into items, one per slot,
 * each with its interval and a detected flag. Slot id maps to bit id % 8 of byte id / 8. The item
 * array starts at the given offset and wraps around.
 */
package com.lorriro.smartpad.devices.smartplug;

public class MotionHistory {
    public static final int MAX_ITEMS = 144;

    public MotionHistory(final byte[] history) {
        init(0, history);
    }

    public MotionHistory(final int offset, final byte[] history) {
        init(offset, history);
    }

    private void init(final int offset, final byte[] history) {
        if (history == null) {
            throw new IllegalArgumentException("history is missing.");
        }

        // An offset of 144 or more wraps, so 150 starts at slot 6.
        int id = offset % MAX_ITEMS;

        mItems = new MotionHistoryItem[MAX_ITEMS];

        for (int n = 0; n < MAX_ITEMS; ++n) {
            mItems[n] = getItem(id, isMotionDetected(history, id));

            id = (id + 1) % MAX_ITEMS;
        }
    }

    public MotionHistoryItem[] getItems() {
        return mItems;
    }

    private boolean isMotionDetected(final byte[] history, final int id) {
        // For slot 13 this reads bit 5 of byte 1; the array needs at least 18 bytes to cover all
        // 144 slots.
        int indexInBytes = id / 8;
        int indexInByte = id % 8;
        byte value = history[indexInBytes];
        int binaryValue = value >> indexInByte;

        // Also works for negative bytes: the arithmetic shift keeps the wanted bit lowest, and -1
        // % 2 is -1, still nonzero.
        return (binaryValue % 2) != 0;
    }

    private MotionHistoryItem getItem(final int id, final boolean motionDetected) {
        // Slot 13 becomes 02:10 to 02:20.
        int hour = id / 6;
        int minute = 10 * (id % 6);

        HourMinute from = new HourMinute(hour, minute);

        return new MotionHistoryItem(from, from.getNext(), motionDetected);
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = (this == o);

        if (!result) {
            result = (o instanceof MotionHistory);

            if (result) {
                MotionHistory that = (MotionHistory) o;
                result = mItems.length == that.mItems.length;

                if (result) {
                    // Equal only when every item matches position by position, so the same bits
                    // read at different offsets compare unequal.
                    for (int n = mItems.length - 1; result && (n >= 0); --n) {
                        result = mItems[n].equals(that.mItems[n]);
                    }
                }
            }
        }

        return result;
    }

    private MotionHistoryItem[] mItems;
}
