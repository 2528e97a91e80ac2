/*
 * Shows and edits smart plug time slots for one time-slot mode, reusing the generic list logic of
 * its base class. The host activity is captured on attach and opens the add/edit screen for a
 * chosen slot. On each resume the base class calls writeMode, which here also stores the
 * fragment's mode on the plug.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;

public class SmartPlugTimeSlotsFragment extends TimeSlotsFragment<SmartPlug> {

    private OnAddEditSmartPlugTimeSlotsListener mOnAddEditSmartPlugTimeSlotsListener;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnAddEditSmartPlugTimeSlotsListener; otherwise this
        // cast throws ClassCastException.
        mOnAddEditSmartPlugTimeSlotsListener = (OnAddEditSmartPlugTimeSlotsListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mOnAddEditSmartPlugTimeSlotsListener = null;
    }

    @Override
    protected TimeSlotDevice getTimeSlotDevice(final SmartPlug device) {
        return device;
    }

    public static Fragment newInstance(final String address, final byte mode) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }

        final SmartPlugTimeSlotsFragment f = new SmartPlugTimeSlotsFragment();

        final Bundle args = f.createBundle(address);
        // This mode byte is what getMode later reads back from the arguments.
        args.putByte(MODE, mode);
        f.setArguments(args);

        return f;
    }

    @Override
    protected void showAddEditTime(final int timeSlot) {
        mOnAddEditSmartPlugTimeSlotsListener.showAddEditSmartPlugTimeSlots(getDevice(), timeSlot);
    }

    @Override
    protected void writeMode(final SmartPlug device) {
        super.writeMode(device);

        // Runs after the base implementation and pushes the mode from the arguments to the plug's
        // timeSlotsMode value.
        device.timeSlotsMode().write(getMode());
    }

    public interface OnAddEditSmartPlugTimeSlotsListener {
        void showAddEditSmartPlugTimeSlots(SmartPlug device, int timeSlot);
    }
}
