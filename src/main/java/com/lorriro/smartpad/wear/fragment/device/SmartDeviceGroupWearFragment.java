/*
 * Base wear fragment for a device group that reports the group's connection state to the host
 * activity. onAttach captures the activity's listener interfaces. onResume registers a state
 * listener on each device in the group, and that listener reports the group when the group state
 * is STATE_DISCONNECTED. onPause drops every event registered against the view. So listeners live
 * only between resume and pause and are added again on each resume.
 */
package com.lorriro.smartpad.wear.fragment.device;

import android.app.Activity;

import com.lorriro.smartpad.OnGroupDisconnectedListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.wear.fragment.HomeWearFragment;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;

public class SmartDeviceGroupWearFragment<D extends SmartDevice, T extends SmartDeviceGroup<D>>  extends SmartDeviceGroupFragment<D, T> {

    private OnGroupDisconnectedListener mGroupDisconnectedListener = null;
    private HomeWearFragment.OnDeviceSettingsChangeListner mDeviceSettingsChangeListner;

    @Override
    public void onResume() {
        super.onResume();

        // Without a host listener there is nobody to notify, so no device listeners are added.
        if (mGroupDisconnectedListener != null) {
            final T group = this.getGroup();

            for (SmartDevice device : group.getDevices()) {
                this.getEventsHelper().registerOnStateChangedListener(getView(), device, new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {
                        // 0 means the group is disconnected
                        if (getGroup().getState() == BluetoothLeDevice.STATE_DISCONNECTED)
                        {
                            // Runs on each device state change that leaves the group disconnected,
                            // so changes on several devices can report the same group more than
                            // once.
                            mGroupDisconnectedListener.onGroupDisconnected(group);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.getEventsHelper().unregisterAllEvents(getView());
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            if (activity instanceof OnGroupDisconnectedListener)
                mGroupDisconnectedListener = (OnGroupDisconnectedListener)activity;
            if (activity instanceof HomeWearFragment.OnDeviceSettingsChangeListner)
                mDeviceSettingsChangeListner = (HomeWearFragment.OnDeviceSettingsChangeListner)activity;
        } catch (Exception e) {
            // Errors while attaching are shown to the user rather than thrown. If super.onAttach
            // fails, both listener fields keep their previous values.
            MessagePresenter.getInstance().showException((e));
        }
    }

}
