/*
 * Row for a device found by discovery. It shows the Bluetooth name as the main text, the address
 * as the description, and an icon chosen by device type. Row state changes are ignored.
 */
package com.lorriro.smartpad.wear.item;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.wear.fragment.DiscoverWearFragment;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

import pl.zalbeno.utils.Check;

public class DiscoverDeviceItem extends DeviceItem {
    public DiscoverDeviceItem(Context context) {
        super(context);
    }

    public DiscoverDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiscoverDeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void stateChanged(StateItem oldState, StateItem newState) {

    }

    public void setDevice(DiscoverWearFragment.DiscoveredDevice device) {
        // A null device fails the argument check before any view is touched.
        Check.Argument.isNotNull(device, "Device");

        setBluetDevice(device.getDevice());
        // An unsupported type throws from selectDeviceIcon after the texts have already been set.
        mIcon.setImageResource(selectDeviceIcon(device.getType()));
    }

    private void setBluetDevice(BluetoothDevice device) {
        activeMainText();
        // BluetoothDevice.getName can be null when the remote name is not known; the value is
        // passed to the text view unchanged.
        setMainText(device.getName());
        activeDescription();
        setDescriptionText(device.getAddress());
    }
}
