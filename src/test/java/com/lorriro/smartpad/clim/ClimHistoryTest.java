package com.lorriro.smartpad.clim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;

import org.junit.Test;

import java.lang.reflect.Field;

import host.ble.SimClim;
import host.ble.SimulatedBle;

/** J23: the SmartClim home row and the history charts of its screen, in the unit the settings choose. */
public class ClimHistoryTest extends AppTest {

    @Test
    public void homeRowAndHistoryChartsShowTheSensorsReadingsInTheChosenUnit() {
        SimClim clim = addClim("Clim1");
        clim.setTemperature(22.5f);
        clim.setHumidity(55);
        clim.setBattery(15);
        assertShows(run("wait 31"), "Clim1", "22.5°C", "55%");
        assertEquals(R.drawable.battery_0bar, drawable(R.id.smart_clim_battery_level));

        assertShows(run("tap @id/device_icon", "wait 10"), "HistoryFragment", "22.5°C", "55%");
        ITemperatureHistory temperatures = (ITemperatureHistory) field(view(TEMPERATURE_CHART), "mTemperatureHistory");
        assertEquals(168, temperatures.count());
        assertEquals(22.5f, temperatures.getItem(167).getTemperature(), 0.01f);
        assertEquals(new RectF(144, 17, 169, 25), field(view(TEMPERATURE_CHART), "mCurrentViewport"));
        HumidityHistory humidities = (HumidityHistory) field(view(HUMIDITY_CHART), "mHumidityHistory");
        assertEquals(55f, humidities.getItem(167).getHumidity(), 0.5f);
        assertEquals(View.GONE, view(HUMIDITY_CHART).getVisibility());

        run("tap @id/smart_clim_history_fragment_humidity_container");
        assertEquals(View.VISIBLE, view(HUMIDITY_CHART).getVisibility());
        assertEquals(View.GONE, view(TEMPERATURE_CHART).getVisibility());

        run("back", "menu Settings", "tap Fahrenheit (°F)", "back");
        assertShows(run("tap @id/device_icon", "wait 10"), "72.5°F", "55%");
        // 18.0 .. 23.75 °C is 64.4 .. 74.75 °F, with a degree of room each side
        assertEquals(new RectF(144, 63, 169, 76), field(view(TEMPERATURE_CHART), "mCurrentViewport"));
    }

    static final int TEMPERATURE_CHART = R.id.smart_clim_history_fragment_temperature_history_chart;
    static final int HUMIDITY_CHART = R.id.smart_clim_history_fragment_humidity_history_chart;

    /** From the start in local mode: the clim is switched on and added from the discovery list. */
    SimClim addClim(String name) {
        startLocal();
        run("device clim " + name, "tap Add device", "wait 5", "tap " + name, "wait 10");
        return (SimClim) SimulatedBle.find(name);
    }

    View view(int id) {
        return host.getActivity().findViewById(id);
    }

    int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    static Object field(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
