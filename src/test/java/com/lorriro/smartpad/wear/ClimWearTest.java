/*
 * Adds a clim on the watch, sets its temperature and humidity, and opens its history chart. It
 * checks the temperature view, then humidity after a tap, then temperature again; the absence of
 * "No values" shows that each chart received readings.
 */
package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import host.ble.SimClim;

/** W5: a clim's history chart of temperature and humidity. */
public class ClimWearTest extends WearTest {

    @Test
    public void theHistoryChartShowsTheClimsValues() {
        start();
        SimClim hall = (SimClim) add("clim Hall");
        hall.setTemperature(25.5f);
        hall.setHumidity(60);
        String chart = run("tap Hall", "wait 3");
        assertShows(chart, "SmartClimHistoryWearFragment", "Temperature", "25.5°C", "Min", "Max", "Humidity");
        assertFalse(chart, chart.contains("No values"));

        chart = run("tap Humidity");
        assertShows(chart, "Humidity", "60%", "Min", "Max", "Temperature");
        assertFalse(chart, chart.contains("No values"));
        assertShows(run("tap Temperature"), "25.5°C");
    }
}
