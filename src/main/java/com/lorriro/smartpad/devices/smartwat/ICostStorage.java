package com.lorriro.smartpad.devices.smartwat;

/**
 * interface to storage for low and hight tariff and hours of change.
 * 
 *
 */
public interface ICostStorage {
	/**
	 * read time of change low and hight tariff time
	 * 
	 * @return the times of change low and hight tariff, or null when the
	 *         information is not saved.
	 */
	LowRateChangeTimes getLowRateChangeTimes();
	
	/**
	 * @param lowRateChangeTimes
	 *            time of change of the low and high tariff.
	 */
	void saveLowRateChangeTime(LowRateChangeTimes lowRateChangeTimes);
	
	/**
	 * save cost of low rate.
	 * 
	 * @param value
	 *            save value.
	 */
	void saveLowCost(Float value);
	
	/**
	 * @return cost of low rate.
	 */
	float getLowCost();
	
	/**
	 * @return cost of high rate.
	 */
	float getHighCost();
	
	/**
	 * save cost of high rate.
	 * 
	 * @param value
	 *            save value.
	 */
	void saveHighCost(Float value);
	
	/**
	 * @return currency.
	 */
	String getCurrency();
	
	/**
	 * save currency.
	 * 
	 * @param value
	 *            the currency.
	 */
	void saveCurrency(String value);

}
