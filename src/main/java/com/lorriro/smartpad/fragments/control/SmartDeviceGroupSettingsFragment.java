/*
 * Shows a device group's icon and lets the user change it through a contextual action mode opened
 * by a long press. The menu offers gallery and camera items, plus a reset item when the group has
 * a custom icon. Each choice is passed to the hosting activity when it implements
 * OnGroupIconListener, and then the mode is closed. The mode is ended when the fragment pauses.
 */
package com.lorriro.smartpad.fragments.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.DeviceIconHelper;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartDeviceGroupSettingsFragment<D extends SmartDevice, T extends SmartDeviceGroup<D>> extends SmartDeviceGroupFragment<D, T> {
    private static final String TAG = Debug.getClassTag(SmartDeviceGroupSettingsFragment.class);

    /**
     * The group id travels in the fragment arguments built by createBundle.
     */
    public static <D extends SmartDevice, T extends SmartDeviceGroup<D>> SmartDeviceGroupSettingsFragment<D, T> newInstance(String groupId) {
        SmartDeviceGroupSettingsFragment<D, T> f = new SmartDeviceGroupSettingsFragment<D, T>();
        f.setArguments(f.createBundle(groupId));

        return f;
    }

    /**
     * One callback instance is reused for every action mode this fragment starts.
     */
    private SmartDeviceGroupSettingsFragment.GroupIconActionModeCallback mGroupIconActionModeCallback = new SmartDeviceGroupSettingsFragment.GroupIconActionModeCallback();
    /**
     * Non-null while the action mode is shown; this blocks a second mode and is cleared in
     * onDestroyActionMode.
     */
    private ActionMode mGroupIconActionMode;
    /**
     * Stays null when the activity does not implement the interface; menu items then only close
     * the mode.
     */
    private OnGroupIconListener mGroupIconListener;

    public interface OnGroupIconListener {
        public void onRemoveIcon(SmartDeviceGroup<?> group);

        public void onPickIcon(SmartDeviceGroup<?> group);

        public void onTakePhotoIcon(SmartDeviceGroup<?> group);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");

        // Attach failures are reported to the user instead of being thrown.
        try {
            super.onAttach(activity);

            if (activity instanceof OnGroupIconListener) {
                mGroupIconListener = (OnGroupIconListener) activity;
            }

        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.smart_device_group_settings_fragment, container, false);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        final View view = getView();
        final T group = super.getGroup();

        ImageView groupIconView = (ImageView) view.findViewById(R.id.smart_device_group_settings_fragment_group_icon);
        DeviceIconHelper.showGroupIcon(group, groupIconView);

        groupIconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean result = false;

                try {
                    // Starts a mode only if none is active; otherwise it returns false, so the
                    // long press is not consumed.
                    if (mGroupIconActionMode == null) {
                        mGroupIconActionMode = getActivity().startActionMode(mGroupIconActionModeCallback);
                        // Highlights the fragment's root view; onDestroyActionMode removes the
                        // highlight.
                        view.setSelected(true);
                        result = true;
                    }

                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }

                return result;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends the mode so it does not outlive the visible screen.
        if (mGroupIconActionMode != null) {
            mGroupIconActionMode.finish();
            mGroupIconActionMode = null;
        }
    }

    private class GroupIconActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu with the reset item is used only when the group already has a custom icon.
            if (SmartSettingsProvider.getSmartGroupSettings(getGroup()).hasGroupIcon()) {
                getActivity().getMenuInflater().inflate(R.menu.device_icon_menu_with_reset, menu);

            } else {
                getActivity().getMenuInflater().inflate(R.menu.device_icon_menu, menu);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false leaves the menu unchanged after it has been created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean result = false;
            T group = getGroup();

            switch (menuItem.getItemId()) {
                case R.id.device_icon_menu_gallery:
                    if (mGroupIconListener != null) {
                        mGroupIconListener.onPickIcon(group);
                    }

                    actionMode.finish();
                    result = true;
                    break;

                case R.id.device_icon_menu_take_photo:
                    if (mGroupIconListener != null) {
                        mGroupIconListener.onTakePhotoIcon(group);
                    }

                    actionMode.finish();
                    result = true;
                    break;

                case R.id.device_icon_menu_reset:
                    if (mGroupIconListener != null) {
                        mGroupIconListener.onRemoveIcon(group);
                    }

                    // Only the reset item redraws the icon here, right after the listener has
                    // removed it.
                    DeviceIconHelper.showGroupIcon(group, (ImageView) getView().findViewById(R.id.smart_device_group_settings_fragment_group_icon));

                    actionMode.finish();
                    result = true;
                    break;

                default:
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing this allows the next long press to open a new mode.
            mGroupIconActionMode = null;

            View view = getView();
            // The view can already be gone when the mode ends during teardown.
            if (view != null) {
                view.setSelected(false);
            }
        }
    }
}
