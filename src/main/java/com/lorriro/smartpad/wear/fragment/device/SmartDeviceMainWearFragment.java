/*
 * Base wear fragment for one device; it hosts child pages in its own container and reports
 * disconnection. onResume looks the device up in the app by this fragment's address. When the host
 * activity implements OnDeviceDisconnectedListener, it registers a state listener that reports the
 * device once its state is STATE_DISCONNECTED. Subclasses push pages with showChild, and each one
 * is flip-animated and added to the child back stack. The host calls popBackStack to step back
 * through them, and it declines once only the first page is left.
 */
package com.lorriro.smartpad.wear.fragment.device;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.OnDeviceDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.wear.fragment.HomeWearFragment;
import com.lorriro.smartpad.wear.fragment.IPopStackBackManager;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;

public class SmartDeviceMainWearFragment<T extends SmartDevice> extends SmartDeviceFragment<T>
        implements  IPopStackBackManager {

    /** Listeners */

    private OnDeviceDisconnectedListener mDeviceDisconnectedListener = null;
    private HomeWearFragment.OnDeviceSettingsChangeListner mDeviceSettingsChangeListner;

    @Override
    public void onResume() {
        super.onResume();

        // The device is looked up by address on every resume rather than kept in a field, and the
        // cast to T is unchecked.
        final T device = (T)SmartPadApp.getInstance().getDevice(this.getAddress());

        if (mDeviceDisconnectedListener != null)
            this.getEventsHelper().registerOnStateChangedListener(getView(), device, new BluetoothLeDevice.OnStateChangeListener() {
                @Override
                public void onStateChanged() {

                    // 0 means the device is disconnected
                    if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED)
                    {
                        mDeviceDisconnectedListener.onDeviceDisconnected(device);
                    }
                }
            });
    }

    protected void showChild(final SmartDeviceFragment<T> child) {
        // Each child replaces the current one in smart_device_main_wear_container and is added to
        // the back stack. So the first child is itself a stack entry, which popBackStack relies
        // on.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out, R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .replace(R.id.smart_device_main_wear_container, child)
                .addToBackStack("children")
                .commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.smart_device_main_wear_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {

        try {
            super.onAttach(activity);
            if (activity instanceof OnDeviceDisconnectedListener)
                mDeviceDisconnectedListener = (OnDeviceDisconnectedListener)activity;
            if (activity instanceof HomeWearFragment.OnDeviceSettingsChangeListner)
                mDeviceSettingsChangeListner = (HomeWearFragment.OnDeviceSettingsChangeListner)activity;
        } catch (Exception e) {
            MessagePresenter.getInstance().showException((e));
        }
    }

    @Override
    public boolean popBackStack() {
        // A false result means nothing was popped and the caller must handle back itself. Example:
        // with pages A then B on the stack, the pop removes B, shows A and returns true. With only
        // A, the stack is left alone and false is returned.
        boolean ret = true;

        if (getChildFragmentManager().getBackStackEntryCount() == 1) {
            //there are no more childs back
            ret = false;
        } else {
            getChildFragmentManager().popBackStack();
        }

        return ret;
    }
}
