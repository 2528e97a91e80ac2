package com.lorriro.smartpad.clim;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;

import org.junit.Test;

import host.ble.SimClim;

public class ExploreTest extends ClimHistoryTest {
    @Test
    public void explore() {
        SimClim clim = addClim("Clim1");
        clim.dropHistory(5, 6);
        clim.dropHistory(30, 168);
        System.out.println(run("tap @id/device_icon", "wait 10"));
        ITemperatureHistory t = (ITemperatureHistory) field(view(TEMPERATURE_CHART), "mTemperatureHistory");
        System.out.println("T count " + (t == null ? null : t.count()));
        HumidityHistory h = (HumidityHistory) field(view(HUMIDITY_CHART), "mHumidityHistory");
        System.out.println("H count " + (h == null ? null : h.count()));
        System.out.println(run("tap @id/smart_clim_history_fragment_humidity_container", "wait 1", "screen holes"));
    }
}
