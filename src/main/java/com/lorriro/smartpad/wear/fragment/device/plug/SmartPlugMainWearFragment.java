/*
 * Hosts the smart plug's wear screen. The factory builds the fragment with a bundle holding the
 * device address. On creation it asks the device for its mode and relay state, then shows the
 * power control child, but only when there is no saved state.
 */
package com.lorriro.smartpad.wear.fragment.device.plug;

import android.os.Bundle;

import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.wear.fragment.device.SmartDeviceMainWearFragment;

public class SmartPlugMainWearFragment extends SmartDeviceMainWearFragment<SmartPlug> {
    private static final String TAG = "SmartPlugMainWearFragment";

    /**
     * Rejects a null address with IllegalArgumentException before any fragment is created.
     */
    public static SmartPlugMainWearFragment newInstance(String address) {
        if(address == null)
            throw new IllegalArgumentException("address is missing.");
        SmartPlugMainWearFragment fragment = new SmartPlugMainWearFragment();
        fragment.setArguments(fragment.createBundle(address));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads are requested on every creation, including ones restored from saved state.
        getRelayActive();
        if(savedInstanceState == null) {
            showChild(SmartPlugPowerFragment.newInstance(getAddress()));
        }
    }
    /**
     * Requests mode first, then relay state; nothing is returned here, and any result lands in the
     * device's own values.
     */
    private void getRelayActive() {
        getDevice().mode().read();
        getDevice().relayActive().read();
    }
}
