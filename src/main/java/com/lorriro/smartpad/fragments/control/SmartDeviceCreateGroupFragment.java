/*
 * Lets the user create a new group that holds this fragment's device, starting from a suggested
 * name built from the device name. When the button is tapped, a non-blank, trimmed name is passed
 * to SmartPadApp.createGroup. If the device has an icon, that icon is copied to the new group, and
 * then the host is notified through OnGroupCreatedListener. Exceptions are shown through
 * MessagePresenter.
 */
package com.lorriro.smartpad.fragments.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartDeviceCreateGroupFragment<T extends SmartDevice> extends SmartDeviceFragment<T> {

    private static final String TAG = Debug.getClassTag(SmartDeviceCreateGroupFragment.class);

    private OnGroupCreatedListener mGroupCreatedListener;

    public static <T extends SmartDevice> SmartDeviceCreateGroupFragment<T> newInstance(String deviceAddress) {
        SmartDeviceCreateGroupFragment<T> f = new SmartDeviceCreateGroupFragment<>();
        f.setArguments(f.createBundle(deviceAddress));
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");

        try {
            super.onAttach(activity);

            // The listener is stored only when the host implements OnGroupCreatedListener;
            // otherwise the field stays null.
            if (activity instanceof OnGroupCreatedListener) {
                mGroupCreatedListener = (OnGroupCreatedListener) activity;
            }

        } catch (Exception exception) {
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final T device = getDevice();
        final View view = inflater.inflate(R.layout.smart_device_create_group_fragment, container, false);
        final EditText groupNameView = (EditText) view.findViewById(R.id.smart_device_create_group_fragment_group_name);
        final Button createGroupView = (Button) view.findViewById(R.id.local_pool_fragment_button);

        // The device name fills the localized format string, and the result is trimmed before the
        // length check.
        String suggestedGroupName = String.format(getString(R.string.smart_device_create_group_fragment_suggested_group_name), device.getName()).trim();

        // The suggestion is kept to at most 16 characters; for example, a 20-character result
        // keeps its first 16 characters, and no second trim follows.
        if (suggestedGroupName.length() > 16)
            suggestedGroupName = suggestedGroupName.substring(0, 16);

        groupNameView.setText(suggestedGroupName);
        createGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String groupName = groupNameView.getText().toString();

                    if (groupName != null) {
                        groupName = groupName.trim();
                        // A name that is empty or only whitespace creates nothing and gives no
                        // message.
                        if (groupName.length() != 0) {
                            SmartDeviceGroup<?> group = SmartPadApp.getInstance().createGroup(groupName, device);
                            // The device's icon, if present, becomes the group's icon, so the new
                            // group looks like its first device.
                            if (SmartSettingsProvider.getSmartDeviceSettings(device).hasDeviceIcon()) {
                                SmartSettingsProvider.getSmartGroupSettings(group).setGroupIcon((Bitmap)SmartSettingsProvider.getSmartDeviceSettings(device).getDeviceIcon().getValue());
                            }
                            // Reached only after createGroup and the icon copy succeed; a throw
                            // from either skips this call and goes to MessagePresenter.
                            mGroupCreatedListener.onGroupCreated(group);
                        }
                    }

                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        return view;
    }

    public interface OnGroupCreatedListener {
        void onGroupCreated(SmartDeviceGroup<?> group);
    }
}
