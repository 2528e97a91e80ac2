/*
 * Settings screen of a SmartClim device, built from two child fragments: the shared device
 * settings panel and the SmartClim firmware panel. Both are created for the same device address
 * this fragment was given.
 */
package com.lorriro.smartpad.fragments.control.clim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SettingsFragment extends SmartDeviceFragment<SmartClim>
{
    private static final String TAG = Debug.getClassTag(SettingsFragment.class);

    public static SettingsFragment newInstance(String address)
    {
        SettingsFragment f = new SettingsFragment();

        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.smart_clim_settings_fragment, container, false);

        // Both children are placed in one transaction using replace, so each newly created view
        // gets fresh instances in its containers instead of stacking them on ones added for an
        // earlier view.
        getChildFragmentManager()
            .beginTransaction()
                .replace(R.id.smart_clim_settings_fragment_device_settings_container,
                         SmartDeviceSettingsFragment.newInstance(getAddress()))
                .replace(R.id.smart_clim_settings_fragment_device_firmware_container,
                         SmartClimFirmwareFragment.newInstance(getAddress()))
            .commit();

        return rootView;
    }
}
