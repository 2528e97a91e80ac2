package com.lorriro.smartpad.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.EventListner;

/**
 * Base of every screen that shows one device group. The group is found by the id kept in the
 * arguments (see createBundle). Events are handled as in SmartDeviceFragment: one EventListner per
 * fragment, cleared when the fragment pauses.
 */
public abstract class SmartDeviceGroupFragment<D extends SmartDevice, T extends SmartDeviceGroup<D>> extends Fragment {
    private static final String ARG_GROUP_ID = "group_id";

    private EventListner mEventsHelper;

    public Bundle createBundle(String groupId) {
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_ID, groupId);
        return args;
    }

    public String getGroupId() {
        return getArguments().getString(ARG_GROUP_ID);
    }

    /**
     * Null when the group is no longer on the list.
     */
    @SuppressWarnings("unchecked")
    public T getGroup() {
        return (T) SmartPadApp.getInstance().getGroup(getGroupId());
    }

    public EventListner getEventsHelper() {
        return mEventsHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
