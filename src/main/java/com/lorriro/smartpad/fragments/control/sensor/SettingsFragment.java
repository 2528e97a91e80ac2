/*
 * Settings screen for a sensor that hosts two child fragments, device settings and firmware, both
 * built for the same device address. It reuses the smart plug settings layout and its containers.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartsensor.BaseSmartSensor;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.control.SmartABFirmwareFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SettingsFragment extends SmartDeviceFragment<BaseSmartSensor> {

    private static final String TAG = Debug.getClassTag(SettingsFragment.class);

    public SettingsFragment() {
    }

    /**
     * Stores the address in the arguments bundle so it is available through getAddress when the
     * fragment is recreated.
     */
    public static SettingsFragment newInstance(String address) {
        SettingsFragment f = new SettingsFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.smart_plug_settings_fragment, container, false);

        // Both children are replaced in one committed transaction. Using replace means a rebuilt
        // view swaps out earlier children instead of stacking new ones.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_plug_settings_fragment_device_settings_container, SmartDeviceSettingsFragment.newInstance(getAddress()))
                .replace(R.id.smart_plug_settings_fragment_device_firmware_container, SmartABFirmwareFragment.newInstance(getAddress())).commit();

        return rootView;

    }
}
