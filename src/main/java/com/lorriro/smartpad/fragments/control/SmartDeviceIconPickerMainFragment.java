/*
 * A device main fragment whose only content is the icon picker, placed into its container once the
 * device view is created. It reports no firmware type and does nothing on device updates.
 */
package com.lorriro.smartpad.fragments.control;

import android.view.View;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Version;

public class SmartDeviceIconPickerMainFragment extends SmartDeviceMainFragment<SmartDevice> {
    private static final String TAG = Debug.getClassTag(SmartDeviceIconPickerMainFragment.class);

    public static SmartDeviceIconPickerMainFragment newInstance(String address) {
        SmartDeviceIconPickerMainFragment f = new SmartDeviceIconPickerMainFragment();
        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    protected void onCreateDeviceView(SmartDevice device, View view) {
        Log.d(TAG, "onCreateDeviceView");

        // Uses replace rather than add, so repeated calls leave only one picker in the container.
        getChildFragmentManager().beginTransaction()
                .replace(getFragmentContainerId(),
                        SmartDeviceIconPickerFragment.newInstance(getAddress()))
                .commit();
    }

    @Override
    protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader) {
        // Always null, whatever version or header is passed in.
        return null;
    }

    @Override
    protected void onDeviceUpdate() {

    }
}
