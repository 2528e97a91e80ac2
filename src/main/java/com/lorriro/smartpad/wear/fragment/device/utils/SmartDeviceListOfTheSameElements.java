/*
 * Builds a list of identical entries. Every entry shares one image from getImageRes and differs
 * only in its label, which counts down from the element count to one.
 */
package com.lorriro.smartpad.wear.fragment.device.utils;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.wear.adapter.OnlyEdgeSmartPadWearAdapter;
import com.lorriro.smartpad.wear.adapter.SmartPadWearAdapter;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public abstract class SmartDeviceListOfTheSameElements<T extends SmartDevice> extends SmartDeviceListControlFragment<T> {

    @Override
    protected SmartPadWearAdapter createAdapter() {
        // E.g. a count of 3 gives labels "3", "2", "1" at indices 0, 1, 2, and the index is also
        // passed as the third argument. A count of zero gives an empty list.
        SimpleSmartPadItemDescription[] desc = new SimpleSmartPadItemDescription[getElementCount()];
        for(int i=0;i<desc.length;++i)
        {
            desc[i] = new SimpleSmartPadItemDescription(getImageRes(), String.valueOf(desc.length-i), i);
        }
        return new OnlyEdgeSmartPadWearAdapter(getActivity(), this, desc);
    }

    protected abstract int getImageRes();
    public abstract int getElementCount();
}
