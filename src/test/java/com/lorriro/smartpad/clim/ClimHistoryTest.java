/*
 * Checks the SmartClim home row and history screen against a simulated sensor, reading the charts'
 * private history and viewport fields through ClimTest's helpers. The readings set on the sensor
 * must appear as the newest of 168 hourly entries, with the viewport framed around the values. A
 * switch to Fahrenheit must convert both the text and the chart's range.
 */
package com.lorriro.smartpad.clim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;

import org.junit.Test;

import host.ble.SimClim;

/** J23: the SmartClim home row and the history charts of its screen, in the unit the settings choose. */
public class ClimHistoryTest extends ClimTest {

    @Test
    public void homeRowAndHistoryChartsShowTheSensorsReadingsInTheChosenUnit() {
        SimClim clim = addClim("Clim1");
        clim.setTemperature(22.5f);
        clim.setHumidity(55);
        clim.setBattery(15);
        // Thirty-one seconds give the home list time to show the new readings, and a 15 % battery
        // shows the battery_0bar icon.
        assertShows(run("wait 31"), "Clim1", "22.5°C", "55%");
        assertEquals(R.drawable.battery_0bar, drawable(R.id.smart_clim_battery_level));

        assertShows(run("tap @id/device_icon", "wait 10"), "HistoryFragment", "22.5°C", "55%");
        ITemperatureHistory temperatures = (ITemperatureHistory) field(view(TEMPERATURE_CHART), "mTemperatureHistory");
        // The history holds 168 hourly entries, with the newest at index 167.
        assertEquals(168, temperatures.count());
        assertEquals(22.5f, temperatures.getItem(167).getTemperature(), 0.01f);
        // The viewport shows the last 25 slots, x from 144 to 169, and y from 17 to 25 degrees
        // Celsius.
        assertEquals(new RectF(144, 17, 169, 25), field(view(TEMPERATURE_CHART), "mCurrentViewport"));
        HumidityHistory humidities = (HumidityHistory) field(view(HUMIDITY_CHART), "mHumidityHistory");
        assertEquals(55f, humidities.getItem(167).getHumidity(), 0.5f);
        // Only one chart is visible at a time, and the humidity chart starts hidden.
        assertEquals(View.GONE, view(HUMIDITY_CHART).getVisibility());

        run("tap @id/smart_clim_history_fragment_humidity_container");
        assertEquals(View.VISIBLE, view(HUMIDITY_CHART).getVisibility());
        assertEquals(View.GONE, view(TEMPERATURE_CHART).getVisibility());

        run("back", "menu Settings", "tap Fahrenheit (°F)");
        // 72.5 °F is 22.5 °C times 9/5 plus 32.
        assertShows(run("back"), "Clim1", "72.5°F", "55%");
        assertShows(run("tap @id/device_icon", "wait 10"), "72.5°F", "55%");
        // 18.0 .. 23.75 °C is 64.4 .. 74.75 °F, with a degree of room each side
        assertEquals(new RectF(144, 63, 169, 76), field(view(TEMPERATURE_CHART), "mCurrentViewport"));
    }

    @Test
    public void hoursWithoutAReadingAreLeftOutOfBothCharts() {
        SimClim clim = addClim("Clim1");
        // the sensor began recording 30 hours ago and has no reading from five hours ago
        clim.dropHistory(30, 168);
        clim.dropHistory(5, 6);
        run("tap @id/device_icon", "wait 10");
        ITemperatureHistory temperatures = (ITemperatureHistory) field(view(TEMPERATURE_CHART), "mTemperatureHistory");
        HumidityHistory humidities = (HumidityHistory) field(view(HUMIDITY_CHART), "mHumidityHistory");
        // Thirty entries remain in each chart, and the hour five hours back sits at index 24, five
        // below the newest at 29.
        assertEquals(30, temperatures.count());
        assertEquals(30, humidities.count());
        assertTrue(temperatures.getItem(24).isTemperatureMissing());
        assertTrue(humidities.getItem(24).isHumidityMissing());
        // The right edge of the viewport is the count plus one, 31, and its left edge is 25 slots
        // earlier, 6, just as 169 and 144 were for 168 entries.
        assertEquals(new RectF(6, 17, 31, 25), field(view(TEMPERATURE_CHART), "mCurrentViewport"));
        // no 0 % bar for the missing hour
        assertEquals(new RectF(6, 43, 31, 53), field(view(HUMIDITY_CHART), "mCurrentViewport"));
    }
}
