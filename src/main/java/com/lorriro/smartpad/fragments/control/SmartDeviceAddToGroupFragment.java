/*
 * Shows the app's existing device groups sorted by name, and a tap on one adds this fragment's
 * device to that group. Groups are collected by scanning every entry of the SmartPadApp item list,
 * which holds both devices and groups. After a successful add, the host activity is notified if it
 * implements OnGroupUpdatedListener. Exceptions from attaching or from adding are shown through
 * MessagePresenter and not rethrown.
 */
package com.lorriro.smartpad.fragments.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import java.util.Comparator;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartDeviceAddToGroupFragment<T extends SmartDevice> extends SmartDeviceFragment<T> {

    private static final String TAG = Debug.getClassTag(SmartDeviceAddToGroupFragment.class);

    private OnGroupUpdatedListener mGroupUpdatedListener;

    public static <T extends SmartDevice> SmartDeviceAddToGroupFragment<T> newInstance(String deviceAddress) {
        SmartDeviceAddToGroupFragment<T> f = new SmartDeviceAddToGroupFragment<>();
        f.setArguments(f.createBundle(deviceAddress));
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");

        try {
            super.onAttach(activity);

            // The listener is optional; a host that does not implement it still gets the add but
            // no callback.
            if (activity instanceof OnGroupUpdatedListener) {
                mGroupUpdatedListener = (OnGroupUpdatedListener) activity;
            }

        } catch (Exception exception) {
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.smart_device_add_to_group_fragment, container, false);

        final ListView groupsView = (ListView) view.findViewById(R.id.smart_device_add_to_group_fragment_groups);
        final ArrayAdapter<SmartDeviceGroup<T>> groups = new ArrayAdapter<>(getActivity(), R.layout.device_group);

        for (int i = 0; i < SmartPadApp.getInstance().getItemCount(); i++) {
            final SmartDeviceOrGroup<?> item = SmartPadApp.getInstance().getItem(i);

            // Entries without a group are plain devices and are skipped.
            if (item.getGroup() != null)
                groups.add((SmartDeviceGroup<T>) item.getGroup());
        }

        // Sorted before it is attached, so the list positions follow name order, not the order of
        // the app list.
        groups.sort(SmartDeviceGroupComparator.Instance);
        groupsView.setAdapter(groups);
        groupsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The position indexes the sorted adapter, so the group must be looked up here
                    // rather than in the app list.
                    final SmartDeviceGroup<T> group = groups.getItem(position);
                    final T device = getDevice();

                    SmartPadApp.getInstance().addToGroup(group, device);

                    // The callback is reached only when addToGroup did not throw.
                    if (mGroupUpdatedListener != null)
                        mGroupUpdatedListener.onGroupUpdated(group, device);

                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        return view;
    }

    public interface OnGroupUpdatedListener {
        void onGroupUpdated(SmartDeviceGroup<?> group, SmartDevice device);
    }

    public static class SmartDeviceGroupComparator implements Comparator<SmartDeviceGroup<?>> {

        /**
         * Shared stateless instance; the private constructor means this is the only instance.
         */
        public static final SmartDeviceGroupComparator Instance = new SmartDeviceGroupComparator();

        private SmartDeviceGroupComparator() {

        }

        @Override
        public int compare(SmartDeviceGroup<?> lhs, SmartDeviceGroup<?> rhs) {
            // Ordering is case-sensitive by String.compareTo, and a group with a null name throws
            // a NullPointerException.
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
