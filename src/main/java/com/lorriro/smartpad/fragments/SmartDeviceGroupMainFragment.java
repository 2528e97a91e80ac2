/*
 * Shows a device group's name and lets the user rename it through a contextual action mode started
 * by a long press on the name. A rename goes through DeviceNameEditListener.setName, which stores
 * the new name on the group, notifies the hosting activity, saves app settings and redraws the
 * label. onResume subscribes to state changes of every device in the group and reports the group
 * as disconnected when its combined state becomes disconnected. onPause drops those subscriptions
 * and closes any open rename mode. The host activity supplies the listeners in onAttach, and
 * onDetach clears them.
 */
package com.lorriro.smartpad.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.MainActivity;
import com.lorriro.smartpad.OnGroupDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.home.HomeFragment;
import com.lorriro.smartpad.utils.BackActionModeCallback;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartDeviceGroupMainFragment<D extends SmartDevice, T extends SmartDeviceGroup<D>>
        extends SmartDeviceGroupFragment<D, T> implements MainActivity.OnBackPressedListener{
    private static final String TAG = Debug.getClassTag(SmartDeviceGroupMainFragment.class);
    /**
     * Maximum name length handed to the rename editor through getMaxDeviceNameLength.
     */
    private static final int MAX_GROUP_NAME_SIZE = 16;

    /**
     * Non-null only while a rename action mode is open, so a second long press cannot start
     * another one.
     */
    private ActionMode mGroupNameActionMode;
    private OnGroupDisconnectedListener mGroupDisconnectedListener = null;
    private HomeFragment.OnDeviceSettingsChangeListner mDeviceSettingsChangeListner;
    private SmartDeviceFragment.OnSettingVisible mOnSettingVisible;
    /**
     * Assigned only in onResume, and only when the activity implements
     * OnGroupDisconnectedListener; getName and setName read it.
     */
    private T mGroup;
    private class GroupNameActionModeCallback extends BackActionModeCallback {

        public GroupNameActionModeCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected String getName() {
            return mGroup.getName();
        }

        @Override
        protected int getEditMenuId() {
            return R.id.group_name_menu_edit;
        }

        @Override
        protected int getEditNameId() {
            return R.id.group_name_edit_edit;
        }

        @Override
        protected void createMenu(Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.group_name_menu, menu);
        }

        @Override
        protected int getMaxDeviceNameLength() {
            return MAX_GROUP_NAME_SIZE;
        }

        @Override
        protected NameEditListener createNameEditor(BackActionModeCallback backActionModeCallback) {
            return new DeviceNameEditListener(backActionModeCallback);
        }

        /**
         * Only the edit item is handled: it finishes the mode and returns true, and any other item
         * returns false so it is not consumed here.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("TEST", "onActionItemClicked");
            switch (item.getItemId()) {
                case R.id.group_name_menu_edit: {
                    mode.finish();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void removeActionMode() {
            mGroupNameActionMode = null;

            View view = getView();
            if (view != null) {
                view.setSelected(false);
            }
        }
    }

    private class DeviceNameEditListener extends BackActionModeCallback.NameEditListener {

        public DeviceNameEditListener(BackActionModeCallback backActionModeCallback) {
            super(backActionModeCallback);
        }

        @Override
        protected void setName(String newDeviceName) {
            // Unlike the device screen, nothing here listens for a name change, so this method
            // itself saves settings and redraws the label after updating the group.
            mGroup.setName(newDeviceName);
            mDeviceSettingsChangeListner.onDeviceSettingsChanged();
            SmartPadApp.getInstance().saveSettings();
            showGroupName(mGroup, (TextView) SmartDeviceGroupMainFragment.this.getView().findViewById(R.id.smart_device_group_main_fragment_group_name));
        }

        @Override
        protected void finishActionMode() {
            if (mGroupNameActionMode != null) {
                mGroupNameActionMode.finish();
                mGroupNameActionMode = null;
            }

        }
    }

    private SmartDeviceGroupMainFragment<D, T>.GroupNameActionModeCallback mGroupNameActionModeCallback;

    @Override
    public void onResume() {
        super.onResume();
        if (mGroupDisconnectedListener != null) {
            mGroup = getGroup();
            for (final D device : mGroup.getDevices()) {
                // Each listener is tied to the fragment's root view, so the single
                // unregisterAllEvents(getView()) in onPause removes all of them.
                getEventsHelper().registerOnStateChangedListener(getView(), device, new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {
                        // A change on any one device triggers this, but the group's overall state
                        // decides. For example, with one of two devices dropping, the listener is
                        // notified only if the group then reports STATE_DISCONNECTED.
                        if (getGroup().getState() == BluetoothLeDevice.STATE_DISCONNECTED)
                            mGroupDisconnectedListener.onGroupDisconnected(mGroup);
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before the view is destroyed, because the subscriptions are keyed on the view
        // returned by getView.
        getEventsHelper().unregisterAllEvents(getView());
        if (mGroupNameActionMode != null) {
            mGroupNameActionMode.finish();
            mGroupNameActionMode = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final T group = getGroup();
        final View view = inflater.inflate(R.layout.smart_device_group_main_fragment, container, false);
        TextView groupNameView = (TextView) view.findViewById(R.id.smart_device_group_main_fragment_group_name);

        // Created before the long-click listener that uses it. onBackPressed also uses it, so it
        // assumes this method has already run.
        mGroupNameActionModeCallback = new GroupNameActionModeCallback(getActivity());
        showGroupName(group, groupNameView);
        groupNameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                try {
                    // Returns true only when a new mode was started. It returns false when a mode
                    // is already open or when starting one threw; the exception is shown to the
                    // user instead of being thrown.
                    if (mGroupNameActionMode == null) {
                        mGroupNameActionMode = getActivity().startActionMode(mGroupNameActionModeCallback);
                        view.setSelected(true);
                        return true;
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
                return false;
            }
        });

        onCreateGroupView(group, view);
        // Assumes the activity implements SmartDeviceFragment.OnSettingVisible; otherwise
        // mOnSettingVisible is still null here.
        mOnSettingVisible.onSettingVisible(view);
        return view;
    }

    private void showGroupName(final T group, TextView groupNameView) {
        groupNameView.setText(getGroupName(group));
    }

    private String getGroupName(final T group) {
        return BackActionModeCallback.removeWithCharsFromText(group.getName());
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        // Each listener is set only if the activity implements that interface. Any failure,
        // including in super.onAttach, is shown to the user instead of aborting the attach.
        try {
            super.onAttach(activity);
            if (activity instanceof OnGroupDisconnectedListener)
                mGroupDisconnectedListener = (OnGroupDisconnectedListener) activity;
            if (activity instanceof HomeFragment.OnDeviceSettingsChangeListner)
                mDeviceSettingsChangeListner = (HomeFragment.OnDeviceSettingsChangeListner) activity;
            if (activity instanceof SmartDeviceFragment.OnSettingVisible)
                mOnSettingVisible = (SmartDeviceFragment.OnSettingVisible) activity;
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mGroupDisconnectedListener = null;
        mDeviceSettingsChangeListner = null;
        mOnSettingVisible = null;
    }

    /**
     * Layout id where nested fragments are placed; subclasses may override it.
     */
    protected int getFragmentContainerId() {
        return R.id.smart_device_group_main_fragment_with_scroll_fragment_container;
    }

    /**
     * Hook for subclasses to fill in the inflated view; the default does nothing.
     */
    protected void onCreateGroupView(final T group, View view) {
    }

    @Override
    public void onBackPressed() {
        mGroupNameActionModeCallback.onBackPressed();
    }
}
