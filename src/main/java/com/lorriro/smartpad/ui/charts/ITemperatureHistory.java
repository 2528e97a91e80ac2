/*
 * Read access to an indexed temperature history capped at MAX_ITEMS entries.
 */
package com.lorriro.smartpad.ui.charts;

public interface ITemperatureHistory {
    /**
     * 24 items
     */
    int MAX_ITEMS = 24;
    int HISTORY_MISSING = -1;

    ITemperatureHistoryItem getItem(int item);

    int count();

    int firstItemWithTemperature();
}
