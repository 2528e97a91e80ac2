/*
 * Holds one timestamped consumption value. Its date and time labels are formatted once at
 * construction, so later changes to the passed Calendar do not alter them.
 */
package com.lorriro.smartpad.devices.smartwat;

import java.util.Calendar;

public class ConsumptionHistoryItem implements IHistoryItem {

	/**
	 * A value of -1 marks a missing reading; getConsumption throws for it, so check
	 * isConsumptionMissing first.
	 */
	private static final int CONSUMTION_MISSING = -1;
	private final Calendar mWhen;
	private final int mConsumption;
	private final String mDateString;
	private final String mTimeString;

	public ConsumptionHistoryItem(Calendar when, int consumption) {
		if (when == null) {
			throw new IllegalArgumentException("when is missing.");
		}

		mWhen = when;
		mConsumption = consumption;

		// Calendar.MONTH is zero-based, hence the +1; 5 March at 14:00 gives "03/05" and "14:00".
		mDateString = String.format("%02d/%02d", mWhen.get(Calendar.MONTH) + 1, mWhen.get(Calendar.DAY_OF_MONTH));
		mTimeString = String.format("%02d:%02d", mWhen.get(Calendar.HOUR_OF_DAY), mWhen.get(Calendar.MINUTE));
	}

	public Calendar getWhen() {
		return mWhen;
	}

	@Override
	public float getConsumption() {
		if (isConsumptionMissing()) {
			throw new IllegalStateException("consumption is missing.");
		}

		return mConsumption;
	}

	@Override
	public boolean isConsumptionMissing() {
		return mConsumption == CONSUMTION_MISSING;
	}

	@Override
	public String getDateString() {
		return mDateString;
	}

	@Override
	public String getTimeString() {
		return mTimeString;
	}

	@Override
	public String toString() {
		return mConsumption == CONSUMTION_MISSING
				? String.format("%s %s - missing", mDateString, mTimeString)
				: String.format("%s %s - %d wH", mDateString, mTimeString, mConsumption);
	}

	@Override
	public boolean equals(Object o) {
		
		boolean equals = true;
		
		if (this != o) {
			if (!(o instanceof ConsumptionHistoryItem)) {
				equals = false;
			} else {
				ConsumptionHistoryItem other = (ConsumptionHistoryItem) o;
				// Calendar.equals compares the instant and the calendar settings, so the same hour
				// taken from differently configured calendars makes two items unequal.
				equals = mWhen.equals(other.mWhen) && mConsumption == other.mConsumption;
			}
		}
		
		return equals;
	}
}
