/*
 * Holds one day's high and low consumption and a cost that stays 0 until calckCost sets it from
 * the two tariff prices.
 */
package com.lorriro.smartpad.devices.smartwat;

import java.util.Calendar;

public class MonthlyConsumptionHistoryItem implements ICostHistoryItem {

	private static final int CONSUMTION_MISSING = -1;

	private final Calendar mWhen;
	private final int mLowConsumption;
	private final int mHighConsumption;
	private final String mDateString;
	private float mCost;

	public MonthlyConsumptionHistoryItem(Calendar when, int highConsumption, int lowConsumption) {
		super();
		this.mWhen = when;
		this.mLowConsumption = lowConsumption;
		this.mHighConsumption = highConsumption;

		// when must not be null, since it is read here.
		mDateString = String.format("%02d/%02d", mWhen.get(Calendar.MONTH) + 1, mWhen.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Divides each value by 1000 before applying its rate: high 2500 and low 1000 at rates 0.3 and
	 * 0.1 give 0.75 + 0.1 = 0.85.
	 */
	public void calckCost(float highCost, float lowCost) {
		mCost = (mHighConsumption / 1000.0f) * highCost + (mLowConsumption / 1000.0f) * lowCost;
	}

	/**
	 * get date of this consumption
	 * 
	 * @return date of this consumption
	 */
	public Calendar getWhen() {
		return mWhen;
	}

	/**
	 * get consumption in high schedule
	 * 
	 * @return consumption in high schedule
	 */
	public int getHighConsumption() {
		if (isConsumptionMissing()) {
			throw new IllegalStateException("consumption is missing.");
		}

		return this.mHighConsumption;
	}

	/**
	 * get consumption in low schedule
	 * 
	 * @return consumption in low schedule
	 */
	public int getLowConsumption() {
		if (isConsumptionMissing()) {
			throw new IllegalStateException("consumption is missing.");
		}

		return this.mLowConsumption;
	}

	@Override
	public float getConsumption() {
		return getHighConsumption() + getLowConsumption();
	}

	@Override
	public boolean isConsumptionMissing() {
		// Only the low value is checked against -1; when it is missing, both getters and
		// getConsumption throw IllegalStateException.
		return mLowConsumption == CONSUMTION_MISSING;
	}

	@Override
	public String getDateString() {
		return mDateString;
	}

	@Override
	public String getTimeString() {
		// Items cover whole days, so there is no time label.
		return "";
	}

	@Override
	public float getCost() {
		return mCost;
	}

}
