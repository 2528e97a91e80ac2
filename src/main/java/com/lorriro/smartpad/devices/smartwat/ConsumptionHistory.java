/*
 * Builds 24 hourly consumption items for the last day, oldest first, from a raw byte buffer. The
 * constructor starts at the current hour and steps back one hour at a time. For each hour it reads
 * the 16-bit value through getValue and stores it with its timestamp in a ConsumptionHistoryItem.
 */
package com.lorriro.smartpad.devices.smartwat;

import java.util.Calendar;

public class ConsumptionHistory implements IHistory {

	private static final String TAG = ConsumptionHistory.class.getSimpleName();

	/**
	 * marker for missing history item
	 */
	public static final int HISTORY_MISSING = -1;

	/**
	 * number of items in the history - contains 24 one hour parts. = 1 day
	 */
	public static final int MAX_ITEMS = 24;

	/**
	 * Index 0 is 23 hours ago and index 23 is the current hour.
	 */
	private final ConsumptionHistoryItem[] mItems;

	public ConsumptionHistory(byte[] history) {

		if (history == null) {
			throw new IllegalArgumentException("history is missing.");
		}

		mItems = new ConsumptionHistoryItem[MAX_ITEMS];

		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		for (int i = 0; i < MAX_ITEMS; i++) {
			
			Calendar itemCalendar = (Calendar) now.clone();
			
			int hour = itemCalendar.get(Calendar.HOUR_OF_DAY);
			
			// The buffer is indexed by hour of day, with two bytes per hour, so it must hold at
			// least 48 bytes. At 14:37 the first pass reads bytes 28 and 29 and stores them at
			// index 23. The next pass reads bytes 26 and 27 for 13:00 and stores them at index 22.
			hour *= 2;
			
			int value = getValue(history, hour);
			
			mItems[MAX_ITEMS - i - 1] = new ConsumptionHistoryItem(itemCalendar, value);
			
			now.add(Calendar.HOUR_OF_DAY, -1);
		}
	}

	/**
	 * Reads an unsigned little-endian 16-bit value from hour and hour + 1, so the result lies in
	 * 0..65535; bytes 0x34, 0x12 give 0x1234.
	 */
	public static int getValue(byte[] history, int hour) {
		int value;
		
		int low = (history[hour] & 0xff);
		int high = (history[hour + 1] & 0xff) << 8;
		
		
		value = high + low;
		return value;
	}

	public ConsumptionHistoryItem[] getItems() {
		return mItems;
	}

	@Override
	public boolean equals(Object o) {
		boolean equals = true;

		if (this != o) {
			if (!(o instanceof ConsumptionHistory)) {
				equals = false;
			} else {
				ConsumptionHistory other = (ConsumptionHistory) o;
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
			ConsumptionHistoryItem item = mItems[i];

			if (!item.isConsumptionMissing()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public ConsumptionHistoryItem getItem(int itemIdx) {
		return mItems[itemIdx];
	}

	@Override
	public int count() {
		return mItems.length;
	}
}
