/*
 * Turns a per-hour byte array from the plug into 24 timestamped temperature readings, oldest
 * first, ending at the current hour. The constructor reads array index h as the reading for hour
 * h. Hours after the current one are dated yesterday and the rest are dated today. A reading equal
 * to Byte.MIN_VALUE becomes an item marked missing, and firstItemWithTemperature finds the
 * earliest item that has a real reading.
 */
package com.lorriro.smartpad.devices.smartplug;

import java.util.Calendar;

public class TemperatureHistory {

    /**
     * Same value firstItemWithTemperature returns when no item has a temperature.
     */
    public static final int HISTORY_MISSING = -1;
    public static final int MAX_ITEMS = 24;

    private final TemperatureHistoryItem mItems[];

    public TemperatureHistory(byte[] history) {
        if (history == null) throw new IllegalArgumentException("history is missing.");
        mItems = new TemperatureHistoryItem[MAX_ITEMS];
        int i=0;
        Calendar now=Calendar.getInstance();
        // Truncating to the hour puts every item exactly on the hour, so equals can match two
        // histories built within the same hour.
        now.set(Calendar.MINUTE,0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar yesterday=(Calendar)now.clone();
        yesterday.add(Calendar.DAY_OF_MONTH,-1);

        // starting from next hour of yesterday we fill all values till end of day
        int from=now.get(Calendar.HOUR_OF_DAY);
        // At 14:37, from is 14, so this loop adds yesterday's 15:00 to 23:00 (9 items) and the
        // next adds today's 00:00 to 14:00 (15 items), filling all 24 slots; history needs at
        // least 24 entries or indexing throws.
        for(int h=from+1;h<24;h++) {
            Calendar temp=(Calendar) yesterday.clone();
            temp.set(Calendar.HOUR_OF_DAY,h);
            // The byte is widened with its sign, so Byte.MIN_VALUE arrives as -128 and matches the
            // missing marker.
            mItems[i++]=new TemperatureHistoryItem(temp, (int)history[h]);
        }
        // starting from beginning of today we fill data till current hour
        for(int h=0;h<=from;h++) {
            Calendar temp=(Calendar)now.clone();
            temp.set(Calendar.HOUR_OF_DAY,h);
            mItems[i++]=new TemperatureHistoryItem(temp, (int)history[h]);
        }
    }

    public TemperatureHistoryItem[] getItems() {
        return mItems;
    }

    /**
     * Scans oldest to newest and stops at the first reading present; returns -1 if all 24 are
     * missing.
     */
    public int firstItemWithTemperature() {
        int res=-1;

        for(int i=0;i<mItems.length;i++) {
            if (!mItems[i].isTemperatureMissing()) {
                res=i;
                break;
            }
        }

        return res;
    }

    @Override
    public boolean equals(Object o) {
        // Items must match in both hour and reading, so the same bytes received in different hours
        // compare unequal.
        boolean res = this == o;

        if (!res && o instanceof TemperatureHistory) {
            TemperatureHistory p = (TemperatureHistory)o;

            if (mItems.length == p.mItems.length) {
                res=true;
                for(int i=0;i<mItems.length;i++) {
                    if (!mItems[i].equals(p.mItems[i])) {
                        res=false;
                        break;
                    }
                }
            }
        }

        return res;
    }

}
