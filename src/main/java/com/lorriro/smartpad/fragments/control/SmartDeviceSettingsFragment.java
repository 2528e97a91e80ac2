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
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.DeviceIconHelper;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * A settings device screen.
 * <p>
 * This screen shows the device icon and lets the user change it.
 * </p>
 */
public class SmartDeviceSettingsFragment extends SmartDeviceFragment<SmartDevice> {
    private static final String TAG = Debug.getClassTag(SmartDeviceSettingsFragment.class);

    /**
     * Non-null only while the icon action bar is shown. It is cleared in onDestroyActionMode and
     * onPause, and the long-click handler checks it so a second bar is never started.
     */
    private ActionMode mDeviceIconActionMode;
    /**
     * Stays null unless the hosting activity implements OnDeviceIconListener. Action items still
     * close the bar without it.
     */
    private OnDeviceIconListener mDeviceIconListener;
    private DeviceIconActionModeCallback mDeviceIconActionModeCallback = new DeviceIconActionModeCallback();

    public static SmartDeviceSettingsFragment newInstance(String deviceAddress) {
        SmartDeviceSettingsFragment result = new SmartDeviceSettingsFragment();

        result.setArguments(result.createBundle(deviceAddress));

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");

        try {
            super.onAttach(activity);

            // An activity without the interface is accepted, but icon actions are then not
            // forwarded anywhere.
            if (activity instanceof OnDeviceIconListener) {
                mDeviceIconListener = (OnDeviceIconListener)activity;
            }
        } catch (Exception exception) {
            // Failures during attach, including from super.onAttach, are shown to the user instead
            // of being thrown.
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The onCreateView method is called when Fragment should create its View object hierarchy,
        // either dynamically or via XML layout inflation.
        // This is called after onCreate(Bundle) and before onViewCreated(View, Bundle).
        View rootView = inflater.inflate(R.layout.smart_device_settings_fragment, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        final View view = getView();
        SmartDevice smartDevice = getDevice();

        // icon
        final ImageView deviceIconView = (ImageView)view.findViewById(R.id.smart_device_settings_fragment_device_icon);
        DeviceIconHelper.showDeviceIcon(smartDevice, deviceIconView);
        // Set again on every resume. setOnLongClickListener replaces the previous listener, so
        // handlers do not pile up.
        deviceIconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // A long click while the bar is already open falls through to return false,
                    // leaving the event unconsumed.
                    if (mDeviceIconActionMode == null) {
                        // after a long click, start the CAB
                        mDeviceIconActionMode = getActivity().startActionMode(mDeviceIconActionModeCallback);
                        deviceIconView.setSelected(true);

                        return true;
                    }
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }

                // Also reached after an exception, so a failed start is reported as not handled.
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // The bar is closed when the screen pauses. finish() also leads to onDestroyActionMode,
        // which clears the same field.
        if (mDeviceIconActionMode != null) {
            mDeviceIconActionMode.finish();
            mDeviceIconActionMode = null;
        }
    }

    /**
     * Defines listener for the device icon action items.
     */
    public interface OnDeviceIconListener {
        /**
         * Fires when user select device icon from the photo gallery.
         * @param device Device holding an icon.
         */
        void onPickIcon(SmartDevice device);

        /**
         * Fires when user take device icon using device camera.
         * @param device Device holding an icon.
         */
        void onTakePhotoIcon(SmartDevice device);

        /**
         * Fires when user remove the device icon.
         * @param device Device holding an icon.
         */
        void onRemoveIcon(SmartDevice device);
    }


    /**
     * Implements listener for the device icon action bar (context menu).
     */
    private class DeviceIconActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // offer the reset item only when a custom icon is set
            if (SmartSettingsProvider.getSmartDeviceSettings(getDevice()).hasDeviceIcon()) {
                getActivity().getMenuInflater().inflate(R.menu.device_icon_menu_with_reset, menu);
            }
            else {
                getActivity().getMenuInflater().inflate(R.menu.device_icon_menu, menu);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged. Items are chosen
            // once, in onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            SmartDevice device = getDevice();

            switch (item.getItemId()) {
                case R.id.device_icon_menu_gallery: {
                    if (mDeviceIconListener != null) {
                        mDeviceIconListener.onPickIcon(device);
                    }

                    // The bar closes after the item is handled, whether or not a listener received
                    // it.
                    mode.finish();

                    return true;
                }

                case R.id.device_icon_menu_take_photo: {
                    if (mDeviceIconListener != null) {
                        mDeviceIconListener.onTakePhotoIcon(device);
                    }

                    mode.finish();

                    return true;
                }

                case R.id.device_icon_menu_reset: {
                    if (mDeviceIconListener != null) {
                        mDeviceIconListener.onRemoveIcon(device);
                    }

                    // Redraws the icon from the device settings right after the listener call, so
                    // the reset shows without waiting for the next resume.
                    DeviceIconHelper.showDeviceIcon(device, (ImageView)getView().findViewById(R.id.smart_device_settings_fragment_device_icon));

                    mode.finish();

                    // Unlike the other items, reset ends at return false even though the bar has
                    // been finished.
                    break;
                }

                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs both on user dismissal and after finish(). Clearing the field here lets the
            // next long click open the bar again.
            mDeviceIconActionMode = null;

            View rootView = getView();
            if (rootView != null) {
                rootView.findViewById(R.id.smart_device_settings_fragment_device_icon).setSelected(false);
            }
        }
    }
}
