package com.lorriro.smartpad.devices.smartwat;

/**
 * cost history item.
 * 
 *
 */
public interface ICostHistoryItem extends IHistoryItem {
	/**
	 * Get cost of the consumption for this day.
	 * 
	 * @return cost of the consumption for the date.
	 */
	float getCost();
}
