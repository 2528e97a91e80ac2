/*
 * Edits the on/off timer for one SmartLite group using four hour and minute pickers. onResume
 * first fills the pickers from the group's stored settings. Device-reported settings then
 * overwrite them, either at once when cached or through the listener after a read. validateOnOff
 * keeps Save disabled while the on and off times are equal. Save sends the timer to the group,
 * stores it for the group and for each member device, and returns to the previous screen.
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
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteGroupSettings;
import com.lorriro.smartpad.ui.NumberPickerHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class EditTimerFragment extends SmartDeviceGroupFragment<SmartLite, SmartLiteGroup> {

    private final static String TAG = Debug.getClassTag(EditTimerFragment.class);
    /**
     * The providers are fields because setUpTimer, run from the settings listener, must reach them
     * outside onResume.
     */
    private NumberPickerHelper.INumberPickerValueProvider onHourProvider;
    private NumberPickerHelper.INumberPickerValueProvider onMinuteProvider;
    private NumberPickerHelper.INumberPickerValueProvider offHourProvider;
    private NumberPickerHelper.INumberPickerValueProvider offMinuteProvider;

    public static EditTimerFragment newInstance(String groupId) {

        EditTimerFragment fragment = new EditTimerFragment();

        fragment.setArguments(fragment.createBundle(groupId));

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.edit_group_timer_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final SmartLiteGroup group = getGroup();
        final View rootView = getView();

        final NumberPicker onHourView = (NumberPicker) rootView.findViewById(R.id.edit_group_timer_fragment_on_hour);
        final NumberPicker onMinuteView = (NumberPicker) rootView.findViewById(R.id.edit_group_timer_fragment_on_minute);
        final NumberPicker offHourView = (NumberPicker) rootView.findViewById(R.id.edit_group_timer_fragment_off_hour);
        final NumberPicker offMinuteView = (NumberPicker) rootView.findViewById(R.id.edit_group_timer_fragment_off_minute);
        final Button saveButton = (Button) rootView.findViewById(R.id.edit_group_timer_fragment_save);

        // The pickers are configured again on every resume, and the providers are replaced with
        // fresh ones.
        onHourProvider = NumberPickerHelper.cofigureAllHoursDisplay(onHourView);
        onMinuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(onMinuteView);

        offHourProvider = NumberPickerHelper.cofigureAllHoursDisplay(offHourView);
        offMinuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(offMinuteView);

        final ISmartLiteGroupSettings settings = SmartSettingsProvider.getSmartLiteGroupSettings(group);
        // Registered before the read below is started, so the read result always reaches
        // setUpTimer.
        getEventsHelper().registerOnValueChangedListener(group, group.getSettingsValueForEvents(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
                setUpTimer(settingsCapturedValue);
            }
        });
        // The stored timer is only a fallback. With none stored, both times show 00:00. Because on
        // equals off, the final validateOnOff leaves Save disabled until a picker changes.
        Timer timer = settings.getTimer();

        if (timer == null) {
            onHourProvider.setValue(0);
            onMinuteProvider.setValue(0);
            offHourProvider.setValue(0);
            offMinuteProvider.setValue(0);
        } else {
            onHourProvider.setValue(timer.getOn().getHour());
            onMinuteProvider.setValue(timer.getOn().getMinute());
            offHourProvider.setValue(timer.getOff().getHour());
            offMinuteProvider.setValue(timer.getOff().getMinute());
        }

        // Device settings take precedence over the stored timer when available.
        if (!group.settings().hasValue()) {
            group.getSettingsValueForEvents().read();
        } else {
            setUpTimer(group.settings());
        }

        // One listener is shared by all four pickers, so any change rechecks whether Save is
        // allowed.
        NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    validateOnOff(saveButton, onHourProvider, onMinuteProvider, offHourProvider, offMinuteProvider);
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        };

        onHourView.setOnValueChangedListener(valueChangedListener);
        onMinuteView.setOnValueChangedListener(valueChangedListener);
        offHourView.setOnValueChangedListener(valueChangedListener);
        offMinuteView.setOnValueChangedListener(valueChangedListener);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Saving happens in order: the timer goes to the group first, then to the
                    // group's stored settings, then to each member's stored settings so per-device
                    // screens show the same timer. An exception at any step stops the rest, keeps
                    // the screen open and shows the error.
                    Timer timer = new Timer(new HourMinute(onHourProvider.getValue(), onMinuteProvider.getValue()), new HourMinute(offHourProvider.getValue(), offMinuteProvider.getValue()));
                    group.setTimer(timer);
                    settings.setTimer(timer);

                    for (SmartLite smartLite : group.getDevices()) {
                        SmartSettingsProvider.getSmartLiteSettings(smartLite).setTimer(timer);
                    }

                    // Pops back to the previous screen only after every step above has succeeded.
                    getFragmentManager().popBackStack();
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });

        // Sets the Save state for the initial picker values.
        validateOnOff(saveButton, onHourProvider, onMinuteProvider, offHourProvider, offMinuteProvider);
    }

    /**
     * Builds on and off times from the device settings and loads them into the pickers. The save
     * button is looked up from the view because it is not in scope here. A capture without a value
     * leaves the pickers as they were.
     */
    private void setUpTimer(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
        if (settingsCapturedValue.hasValue()) {
            HourMinute on = new HourMinute(settingsCapturedValue.getValue().getHourOn(), settingsCapturedValue.getValue().getMinuteOn());
            HourMinute off = new HourMinute(settingsCapturedValue.getValue().getHourOff(), settingsCapturedValue.getValue().getMinuteOff());
            Timer timer = new Timer(on, off);
            onHourProvider.setValue(timer.getOn().getHour());
            onMinuteProvider.setValue(timer.getOn().getMinute());
            offHourProvider.setValue(timer.getOff().getHour());
            offMinuteProvider.setValue(timer.getOff().getMinute());
            validateOnOff((Button) getView().findViewById(R.id.edit_group_timer_fragment_save), onHourProvider, onMinuteProvider, offHourProvider, offMinuteProvider);
        }
    }

    /**
     * For example, on 07:30 and off 07:45 enables Save, while on 07:30 and off 07:30 disables it.
     */
    private void validateOnOff(Button saveButton, NumberPickerHelper.INumberPickerValueProvider onHourProvider, NumberPickerHelper.INumberPickerValueProvider onMinuteProvider, NumberPickerHelper.INumberPickerValueProvider offHourProvider, NumberPickerHelper.INumberPickerValueProvider offMinuteProvider) {
        // saving is allowed only when on and off times differ
        saveButton.setEnabled(onHourProvider.getValue() != offHourProvider.getValue() || onMinuteProvider.getValue() != offMinuteProvider.getValue());
    }
}
