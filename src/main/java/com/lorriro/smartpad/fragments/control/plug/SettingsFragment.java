/*
 * Builds the smart plug's settings screen. It inflates a layout with two containers and fills them
 * with a generic device settings fragment and a plug firmware fragment, both bound to this
 * fragment's device address.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SettingsFragment extends SmartDeviceFragment<SmartPlug> {
	private static final String TAG = Debug.getClassTag(SettingsFragment.class);

	public static SettingsFragment newInstance(String address) {
		SettingsFragment f = new SettingsFragment();
		Bundle args = f.createBundle(address);	
		f.setArguments(args);
		return f;
	}	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Uses the child fragment manager so both nested fragments belong to this fragment.
        // Because replace is used rather than add, re-creating the view swaps in fresh instances
        // instead of stacking them, and both replacements commit in one transaction.
        final View rootView = inflater.inflate(R.layout.smart_plug_settings_fragment, container, false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.smart_plug_settings_fragment_device_settings_container,
                        SmartDeviceSettingsFragment.newInstance(getAddress()))
                .replace(
                        R.id.smart_plug_settings_fragment_device_firmware_container,
                        SmartPlugFirmwareFragment.newInstance(getAddress()))
                .commit();

		return rootView;
	}
}
