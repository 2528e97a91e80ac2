/*
 * Abstract base for a single device's main screen. It shows the device name and renames the device
 * by writing the new name to the device's name value. The display is refreshed, and settings are
 * saved, only when that value reports a change through the listener registered in onResume. Each
 * onResume also requests the firmware revision and name, watches for disconnection, and starts a
 * fresh FirmwareUpdatesManager check. This class answers that manager's CheckFirmwareUpdates
 * callbacks, and subclasses supply the firmware type and the update action.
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
import com.lorriro.smartpad.OnDeviceDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.firmaware.CheckFirmwareUpdates;
import com.lorriro.smartpad.firmaware.FirmwareUpdatesManager;
import com.lorriro.smartpad.fragments.home.HomeFragment;
import com.lorriro.smartpad.services.update.FirmwareType;
import com.lorriro.smartpad.utils.BackActionModeCallback;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Version;

public abstract class SmartDeviceMainFragment<T extends SmartDevice> extends SmartDeviceFragment<T>
        implements MainActivity.OnBackPressedListener, CheckFirmwareUpdates {
    private static final String TAG = Debug.getClassTag(SmartDeviceMainFragment.class);
    private ActionMode mDeviceNameActionMode;
    private OnDeviceDisconnectedListener mDeviceDisconnectedListener = null;
    private TextView mDeviceNameView;
    private HomeFragment.OnDeviceSettingsChangeListner mDeviceSettingsChangeListner;
    private DeviceNameActionModeCallback mDeviceNameActionModeCallback = null;
    private OnSettingVisible mOnSettingVisible;
    /**
     * Replaced with a new instance on every onResume. Its events are unregistered in onPause and
     * it is stopped in onDetach, so getUpdateManage returns null before the first resume and after
     * detaching.
     */
    private FirmwareUpdatesManager firmwareUpdatesManager;

    private class DeviceNameActionModeCallback extends BackActionModeCallback {

        public DeviceNameActionModeCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected String getName() {
            return getNameOfDevice(getDevice());
        }

        @Override
        protected int getEditMenuId() {
            return R.id.device_name_menu_edit;
        }

        @Override
        protected int getEditNameId() {
            return R.id.device_name_edit_edit;
        }

        @Override
        protected void createMenu(Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.device_name_menu, menu);
        }

        /**
         * Delegates to the outer overridable method, which by default asks the device for its name
         * limit.
         */
        @Override
        protected int getMaxDeviceNameLength() {
            return SmartDeviceMainFragment.this.getMaxDeviceNameLength();
        }

        @Override
        protected NameEditListener createNameEditor(BackActionModeCallback backActionModeCallback) {
            return new DeviceNameEditListener(backActionModeCallback);
        }

        /**
         * Only the edit item is handled: it finishes the mode and returns true, and other items
         * return false and stay unconsumed.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d("TEST", "onActionItemClicked");
            switch (item.getItemId()) {
                case R.id.device_name_menu_edit: {
                    mode.finish();
                }
                return true;
            }
            return false;
        }

        /**
         * Clears the open-mode marker and deselects the root view that the long press selected;
         * the view may already be null.
         */
        @Override
        protected void removeActionMode() {
            mDeviceNameActionMode = null;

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
            // Only writes to the device. The label and saved settings are updated later by the
            // deviceName value listener registered in onResume.
            getDevice().deviceName().write(newDeviceName);
            mDeviceSettingsChangeListner.onDeviceSettingsChanged();
        }

        @Override
        protected void finishActionMode() {
            if (mDeviceNameActionMode != null) {
                mDeviceNameActionMode.finish();
                mDeviceNameActionMode = null;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Assumes onResume ran first, since that is where the manager is created; otherwise this
        // call fails on null.
        firmwareUpdatesManager.unregisterEvents();
        // Uses the finishActionMode inherited by the callback, not the one on
        // DeviceNameEditListener.
        mDeviceNameActionModeCallback.finishActionMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Looks the device up by address through the app instead of using getDevice; the cast to T
        // is unchecked.
        T device = (T) SmartPadApp.getInstance().getDevice(getAddress());
        final View view = inflater.inflate(R.layout.smart_device_main_fragment, container, false);
        TextView deviceNameView = (TextView) view.findViewById(R.id.smart_device_main_fragment_device_name);
        mDeviceNameActionModeCallback = new DeviceNameActionModeCallback(getActivity());

        showDeviceName(device, deviceNameView);
        deviceNameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                try {
                    // Starts a rename only if none is open. An exception from startActionMode is
                    // shown to the user and the press is reported as not handled.
                    if (mDeviceNameActionMode == null) {
                        mDeviceNameActionMode = getActivity().startActionMode(mDeviceNameActionModeCallback);
                        view.setSelected(true);
                        return true;
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
                return false;
            }
        });
        onCreateDeviceView(device, view);
        // Assumes the activity implements OnSettingVisible; otherwise this dereferences null.
        mOnSettingVisible.onSettingVisible(view);

        return view;
    }

    @Override
    public void onUpdateAvailable() {
        // A firmware update found by the manager is passed on to the subclass.
        onDeviceUpdate();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public boolean startAutoUpdate() {
        // Returning false presumably keeps the manager from applying updates on its own.
        return false;
    }

    /**
     * The firmware type is decided by the subclass from the version and image bytes.
     */
    @Override
    public FirmwareType getDeviceType(Version ver, byte[] firmware) {
        return getFirmwareType(ver, firmware);
    }

    @Override
    public void onResume() {
        super.onResume();

        mDeviceNameView = (TextView) getView().findViewById(
                R.id.smart_device_main_fragment_device_name);

        final T device = (T) SmartPadApp.getInstance().getDevice(getAddress());
        device.firmwareRevision().read();
        // Registered before deviceName().read() is issued, so a name change caused by that read
        // reaches this listener. The listener redraws the label and then saves settings.
        getEventsHelper().registerOnValueChangedListener(getView(), device.deviceName(), new ObservableValue.OnValueChangedListener<String>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<String> climName) {
                showDeviceName(device, mDeviceNameView);
                SmartPadApp.getInstance().saveSettings();
            }
        });

        if (mDeviceDisconnectedListener != null) {
            // Registered only when the activity wants disconnect reports; the device's own state
            // is checked on each change.
            getEventsHelper().registerOnStateChangedListener(getView(), device, new BluetoothLeDevice.OnStateChangeListener() {
                @Override
                public void onStateChanged() {
                    if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED)
                        mDeviceDisconnectedListener.onDeviceDisconnected(device);
                }
            });
        }

        getDevice().deviceName().read();

        // A new manager is built against the current events helper. The previous one has already
        // had its events unregistered in onPause.
        firmwareUpdatesManager = new FirmwareUpdatesManager(this, getActivity(), getDevice(), getEventsHelper());
        firmwareUpdatesManager.checkUpdates();
    }


    public FirmwareUpdatesManager getUpdateManage() {
        return firmwareUpdatesManager;
    }

    private void showDeviceName(final T device, TextView deviceNameView) {
        deviceNameView.setText(getNameOfDevice(device));
    }

    private String getNameOfDevice(final T device) {
        // Both the displayed name and the name shown in the editor pass through this same helper.
        return DeviceNameActionModeCallback.removeWithCharsFromText(device.getName());
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        try {
            // Each listener is captured only if the activity implements that interface, and
            // failures are shown instead of thrown.
            super.onAttach(activity);
            if (activity instanceof OnDeviceDisconnectedListener)
                mDeviceDisconnectedListener = (OnDeviceDisconnectedListener) activity;
            if (activity instanceof HomeFragment.OnDeviceSettingsChangeListner)
                mDeviceSettingsChangeListner = (HomeFragment.OnDeviceSettingsChangeListner) activity;
            if (activity instanceof OnSettingVisible)
                mOnSettingVisible = (OnSettingVisible) activity;
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDeviceDisconnectedListener = null;
        mDeviceSettingsChangeListner = null;
        mOnSettingVisible = null;
        // Stops the current manager and drops the reference, so the fragment can be attached again
        // cleanly.
        if (firmwareUpdatesManager != null) {
            firmwareUpdatesManager.stop();
            firmwareUpdatesManager = null;
        }
    }

    protected int getFragmentContainerId() {
        return R.id.smart_device_main_fragment_with_scrool_fragment_container;
    }
    /**
     * Hook for subclasses to fill in the inflated view before it is returned; the default does
     * nothing.
     */
    protected void onCreateDeviceView(final T device, View view) {
    }
    /**
     * Default name limit comes from the device; subclasses can override it.
     */
    protected int getMaxDeviceNameLength() {
        return getDevice().getNameMaxLength();
    }

    protected abstract FirmwareType getFirmwareType(Version firmare, byte[] firmware);

    protected abstract void onDeviceUpdate();
    @Override
    public void onBackPressed() {
        // Needs onCreateView to have created the callback first.
        mDeviceNameActionModeCallback.onBackPressed();
    }
}
