package com.lorriro.smartpad.devices.smartwat;

/**
 * interface for holding history, day, month.
 * 
 */
public interface IHistory<T extends IHistoryItem> {

	/**
	 * return index of the first item in wich the consumption exists
	 * 
	 * @return index of the first item in wich the consumption exists, or -1 if there is not a value.
	 */
	int firstItemWithConsumption();
	
	/**
	 * get item of the history
	 * 
	 * @param idx index of the item
	 * @return item of the history
	 */
	T getItem(int idx);

	/**
	 * get number of item in the history
	 * 
	 * @return number of items
	 */
	int count();

}
