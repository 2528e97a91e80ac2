/*
 * Adds a group-disconnect notice to the group wear fragment on resume. When the host activity
 * implements OnGroupDisconnectedListener, each device in the group gets a state-change listener.
 * That listener checks the state of the whole group and reports the group once it reads as
 * disconnected. The listeners are tied to the fragment's view, so the inherited onPause removes
 * them when it unregisters all events for that view.
 */
package com.lorriro.smartpad.wear.fragment.device;

import android.app.Activity;

import com.lorriro.smartpad.OnGroupDisconnectedListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;

public class SmartDeviceGroupMainWearFragment<D extends SmartDevice, T extends SmartDeviceGroup<D>>
        extends SmartDeviceGroupWearFragment<D,T> {

    /**
     * Set only in onAttach, when the activity implements the interface. While it is null, onResume
     * registers nothing here.
     */
    private OnGroupDisconnectedListener mGroupDisconnectedListener;

    @Override
    public void onResume() {
        super.onResume();

        if (mGroupDisconnectedListener != null) {
            final T group = this.getGroup();

            for (SmartDevice device : group.getDevices()) {
                this.getEventsHelper().registerOnStateChangedListener(getView(), device, new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {
                        // 0 means the group is disconnected
                        if (getGroup().getState() == BluetoothLeDevice.STATE_DISCONNECTED)
                        {
                            mGroupDisconnectedListener.onGroupDisconnected(group);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {

        try {
            super.onAttach(activity);
            if (activity instanceof OnGroupDisconnectedListener)
                mGroupDisconnectedListener = (OnGroupDisconnectedListener)activity;
        } catch (Exception e) {
            MessagePresenter.getInstance().showException((e));
        }
    }
}
