/*
 * Plug-specific form of the shared add/edit time slot screen. It supplies the plug as the time
 * slot device and passes the slot index along with the address in the arguments bundle.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;

import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;

public class SmartPlugAddEditTimeSlotFragment extends AddEditTimeSlotFragment<SmartPlug> {

    public static SmartPlugAddEditTimeSlotFragment newInstance(String address, int timeSlotIndex) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        final SmartPlugAddEditTimeSlotFragment f = new SmartPlugAddEditTimeSlotFragment();
        final Bundle args = f.createBundle(address);
        // Kept in the same arguments bundle as the address, so the index survives fragment
        // re-creation.
        args.putInt("time_slot_index", timeSlotIndex);
        f.setArguments(args);
        return f;
    }
    @Override
    protected TimeSlotDevice getTimeSlotDevice() {
        return getDevice();
    }
}
