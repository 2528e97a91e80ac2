/*
 * Main wear screen for a SmartClim. On creation it asks the device to read its current
 * temperature, its humidity and both histories. On first creation it also shows the history page
 * as its only child.
 */
package com.lorriro.smartpad.wear.fragment.device.clim;

import android.os.Bundle;

import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.wear.fragment.device.SmartDeviceMainWearFragment;

public class SmartClimMainWearFragment extends SmartDeviceMainWearFragment<SmartClim> {

    public static SmartClimMainWearFragment newInstance(final String address) {

        if (address == null)
            throw new IllegalArgumentException("address is missing.");

        SmartClimMainWearFragment ret = new SmartClimMainWearFragment();

        ret.setArguments(ret.createBundle(address));

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads are requested on every creation, including recreation from saved state.
        getWeather();

        // After recreation the child fragment manager restores the earlier child, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            this.showChild(SmartClimHistoryWearFragment.newInstance(this.getAddress()));
        }

    }

    private void getWeather() {
        SmartClim clim = getDevice();
        clim.temperature().read();
        clim.temperatureHistory().read();
        clim.humidityHistory().read();
        clim.humidity().read();
    }

}
