/*
 * Time-slot add/edit screen for a SmartWat, reusing the plug's AddEditTimeSlotFragment and handing
 * it the SmartWat as its TimeSlotDevice.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.control.plug.AddEditTimeSlotFragment;

public class SmartWatAddEditTimeSlotFragment extends AddEditTimeSlotFragment<SmartWat> {
    public static SmartWatAddEditTimeSlotFragment newInstance(@NonNull String address, int timeSlotIndex) {
        if(address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        SmartWatAddEditTimeSlotFragment f = new SmartWatAddEditTimeSlotFragment();

        Bundle args = f.createBundle(address);
        args.putInt("time_slot_index", timeSlotIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Returns the SmartWat device itself, which works because SmartWat is a TimeSlotDevice.
     */
    @Override
    protected TimeSlotDevice getTimeSlotDevice() {
        return getDevice();
    }
}
