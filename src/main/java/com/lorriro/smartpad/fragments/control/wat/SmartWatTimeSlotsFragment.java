/*
 * Lists a SmartWat's time slots using the shared time-slot screen. Add or edit requests are handed
 * to the hosting activity, which must implement OnAddEditSmartWatTimeSlotsListener.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.control.plug.TimeSlotsFragment;

public class SmartWatTimeSlotsFragment
       extends TimeSlotsFragment<SmartWat> {
    public interface OnAddEditSmartWatTimeSlotsListener {
        void showAddEditSmartWatTimeSlots(SmartWat device, int id);
    }

    private OnAddEditSmartWatTimeSlotsListener mOnAddEditSmartWatTimeSlotsListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host activity does not implement the listener
        // interface.
        mOnAddEditSmartWatTimeSlotsListener = (OnAddEditSmartWatTimeSlotsListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mOnAddEditSmartWatTimeSlotsListener = null;
    }

    @Override
    protected TimeSlotDevice getTimeSlotDevice(SmartWat device) {
        return device;
    }

    @Override
    protected void showAddEditTime(int addTimeSlot) {
        // Only valid while attached, because onDetach clears the listener to null.
        mOnAddEditSmartWatTimeSlotsListener.showAddEditSmartWatTimeSlots(getDevice(), addTimeSlot);
    }

    public static Fragment newInstance(String address, byte mode) {
        if (address == null)
            throw new IllegalArgumentException("address is missing.");

        SmartWatTimeSlotsFragment f = new SmartWatTimeSlotsFragment();

        // Supply the device address and mode as arguments.
        Bundle args = f.createBundle(address);
        // The mode byte is stored next to the device address under the key "mode".
        args.putByte("mode", mode);
        f.setArguments(args);

        return f;
    }
}
