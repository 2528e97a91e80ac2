/*
 * Edits the wake-up time for one SmartLite group using an hour picker and a minute picker. It
 * follows the timer screen's order: stored group settings fill the pickers first, then device
 * settings overwrite them when cached or after a read. Save sends the time to the group, stores it
 * for the group and every member device, and pops back. No check in this code controls the save
 * button.
 */
package com.lorriro.smartpad.fragments.control.lite.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteGroupSettings;
import com.lorriro.smartpad.ui.NumberPickerHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class EditWakeUpFragment extends SmartDeviceGroupFragment<SmartLite, SmartLiteGroup> {

    private final static String TAG = Debug.getClassTag(EditWakeUpFragment.class);
    /**
     * Kept as fields so that setUpTimer, called from the settings listener, can update the
     * pickers.
     */
    private NumberPickerHelper.INumberPickerValueProvider hourProvider;
    private NumberPickerHelper.INumberPickerValueProvider minuteProvider;

    public static EditWakeUpFragment newInstance(String groupId) {

        EditWakeUpFragment fragment = new EditWakeUpFragment();

        fragment.setArguments(fragment.createBundle(groupId));

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.edit_group_wake_up_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final SmartLiteGroup group = getGroup();
        final View rootView = getView();

        final NumberPicker hourView = (NumberPicker) rootView.findViewById(R.id.edit_group_wake_up_fragment_hour);
        final NumberPicker minuteView = (NumberPicker) rootView.findViewById(R.id.edit_group_wake_up_fragment_minute);
        final Button saveButton = (Button) rootView.findViewById(R.id.edit_group_wake_up_fragment_save);

        hourProvider = NumberPickerHelper.cofigureAllHoursDisplay(hourView);
        minuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(minuteView);
        final ISmartLiteGroupSettings settings = SmartSettingsProvider.getSmartLiteGroupSettings(group);

        // Registered before the read below, so the read result reaches setUpTimer.
        getEventsHelper().registerOnValueChangedListener(group, group.getSettingsValueForEvents(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
                setUpTimer(settingsCapturedValue);
            }
        });
        // The stored wake-up time is the fallback; with none stored, the pickers show 00:00.
        HourMinute wakeUp = settings.getWakeUp();

        if (wakeUp == null) {
            hourProvider.setValue(0);
            minuteProvider.setValue(0);
        } else {
            hourProvider.setValue(wakeUp.getHour());
            minuteProvider.setValue(wakeUp.getMinute());
        }

        // Device settings override the stored value when cached; otherwise a read is requested.
        if (!group.settings().hasValue()) {
            group.getSettingsValueForEvents().read();
        } else {
            setUpTimer(group.settings());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The save order matches the timer screen: group, then group settings, then
                    // each device's settings. Any exception stops the remaining steps and keeps
                    // the screen open.
                    HourMinute wakeUp = new HourMinute(hourProvider.getValue(), minuteProvider.getValue());
                    group.setWakeUp(wakeUp);
                    settings.setWakeUp(wakeUp);

                    for (SmartLite smartLite : group.getDevices()) {
                        SmartSettingsProvider.getSmartLiteSettings(smartLite).setWakeUp(wakeUp);
                    }

                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });
    }

    /**
     * Loads the device-reported wake-up hour and minute into the pickers. It ignores captures
     * without a value, so the stored or previous values stay.
     */
    private void setUpTimer(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
        if (!settingsCapturedValue.hasValue()) {
            return;
        }
        hourProvider.setValue(settingsCapturedValue.getValue().getWakeUpHour());
        minuteProvider.setValue(settingsCapturedValue.getValue().getWakeUpMinute());
    }
}
