package com.lorriro.smartpad.clim;

import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.R;


import host.ble.SimClim;
import host.ble.SimulatedBle;

/** Base of the SmartClim tests: a clim added from the start, and what its screen's views hold. */
public abstract class ClimTest extends AppTest {

    protected static final int TEMPERATURE_CHART = R.id.smart_clim_history_fragment_temperature_history_chart;
    protected static final int HUMIDITY_CHART = R.id.smart_clim_history_fragment_humidity_history_chart;

    /** From the start in local mode: the clim is switched on and added from the discovery list. */
    protected SimClim addClim(String name) {
        startLocal();
        run("device clim " + name, "tap Add device", "wait 5", "tap " + name, "wait 10");
        return (SimClim) SimulatedBle.find(name);
    }

    protected View view(int id) {
        return host.getActivity().findViewById(id);
    }

    protected int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    protected static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }
}
