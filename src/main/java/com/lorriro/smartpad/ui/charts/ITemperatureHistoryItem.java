/*
 * One temperature reading with its date and time label text and a missing flag.
 */
package com.lorriro.smartpad.ui.charts;

public interface ITemperatureHistoryItem {
    float getTemperature();

    String getDateString();

    String getTimeString();

    boolean isTemperatureMissing();
}
