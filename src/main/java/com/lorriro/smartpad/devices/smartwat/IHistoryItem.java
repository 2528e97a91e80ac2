package com.lorriro.smartpad.devices.smartwat;

/**
 * one history item info.
 * 
 *
 */
public interface IHistoryItem {
	
	/**
	 * @return Consumption for the date.
	 */
	float getConsumption();

	/**
	 * @return boolean true if the consumption is missing.
	 */
	boolean isConsumptionMissing();

	/**
	 * get date as string.
	 * 
	 * @return date string.
	 */
	String getDateString();

	/**
	 * get time as string.
	 * 
	 * @return time string.
	 */
	String getTimeString();

}
