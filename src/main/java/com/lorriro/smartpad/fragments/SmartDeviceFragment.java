package com.lorriro.smartpad.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.EventListner;

/**
 * Base of every screen that shows one device. The device is found by the address kept in the
 * arguments (see createBundle). Each fragment has its own EventListner; everything registered
 * through it is unregistered when the fragment pauses, so subclasses register in onResume.
 */
public abstract class SmartDeviceFragment<T extends SmartDevice> extends Fragment {
    private static final String ARG_ADDRESS = "address";

    private EventListner mEventsHelper;

    /**
     * Called with the root view of a device or group screen once it is created.
     */
    public interface OnSettingVisible {
        void onSettingVisible(View v);
    }

    public Bundle createBundle(String address) {
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, address);
        return args;
    }

    public String getAddress() {
        return getArguments().getString(ARG_ADDRESS);
    }

    /**
     * Null when the device is no longer on the list.
     */
    @SuppressWarnings("unchecked")
    public T getDevice() {
        return (T) SmartPadApp.getInstance().getDevice(getAddress());
    }

    public EventListner getEventsHelper() {
        return mEventsHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the life of the fragment, so a task that outlives the screen can still
        // unregister through it.
        if (mEventsHelper == null) {
            mEventsHelper = SmartPadApp.getInstance().createNewEventListner();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventsHelper.unregisterAllEvents();
    }
}
