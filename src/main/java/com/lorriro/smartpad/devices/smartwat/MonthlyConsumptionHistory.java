/*
 * Builds up to 30 daily items, oldest first, each holding a high and a low consumption value. Each
 * 4-byte group in the buffer is one day, starting with today and going back, and the values are
 * read with ConsumptionHistory.getValue. calckCost then sets each item's cost from the two tariff
 * prices.
 */
package com.lorriro.smartpad.devices.smartwat;

import java.util.Calendar;

public class MonthlyConsumptionHistory implements IHistory<MonthlyConsumptionHistoryItem> {

    /**
     * marker for missing consumption.
     */
    public static final int HISTORY_MISSING = -1;
    /**
     * maximum number of items for monthly history
     */
    private static final int MAX_ITEMS = 30;

    private final MonthlyConsumptionHistoryItem[] mItems;

    public MonthlyConsumptionHistory(byte[] history) {
        super();

        if (history == null) {
            throw new IllegalArgumentException("history is missing.");
        }

        mItems = new MonthlyConsumptionHistoryItem[MAX_ITEMS];

        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        // Group n goes to index 29 - n and is dated n days before today, at the current hour; 8
        // bytes fill indexes 29 and 28. The buffer must hold a multiple of 4 bytes, at most 120,
        // and with fewer than 120 the earliest slots stay null.
        int len = history.length;

        for (int i = 0; i < len; i += 4) {
            Calendar cal = (Calendar) now.clone();
            // The first two bytes of a group are the high value and the next two the low value,
            // matching the constructor's parameter order.
            mItems[MAX_ITEMS - 1 - i / 4] = new MonthlyConsumptionHistoryItem(cal, ConsumptionHistory.getValue(history, i), ConsumptionHistory.getValue(history, i + 2));
            now.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    /**
     * calck the cost for the history
     *
     * @param highCost high tariff cost
     * @param lowCost  low tariff cost
     */
    public void calckCost(float highCost, float lowCost) {
        // Every slot is dereferenced, so all 30 items must be filled.
        for (MonthlyConsumptionHistoryItem item : mItems) {
            item.calckCost(highCost, lowCost);
        }
    }

    public MonthlyConsumptionHistoryItem[] getItems() {
        return mItems;
    }

    @Override
    public boolean equals(Object o) {

        boolean equals = true;

        if (this != o) {

            if (!(o instanceof MonthlyConsumptionHistory)) {
                equals = false;
            } else {
                MonthlyConsumptionHistory other = (MonthlyConsumptionHistory) o;
                equals = mItems.length == other.mItems.length;
                if (equals) {
                    for (int i = 0; i < mItems.length; i++) {
                        if (!mItems[i].equals(other.mItems[i])) {
                            equals = false;
                            break;
                        }
                    }
                }
            }

        }

        return equals;
    }

    @Override
    public int firstItemWithConsumption() {

        for (int i = 0; i < mItems.length; i++) {
            MonthlyConsumptionHistoryItem item = mItems[i];

            if (!item.isConsumptionMissing()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public MonthlyConsumptionHistoryItem getItem(int itemIdx) {
        return mItems[itemIdx];
    }

    @Override
    public int count() {
        return mItems.length;
    }
}
