/*
 * Shows a light group's wake-up time and on/off timer, and opens screens to edit them, reset the
 * timer or start sleep mode. onCreateView builds the views and first fills the time labels from
 * stored group settings. onResume then listens for changes to the group's settings value, shows
 * any value already held and calls read() on it. Values from the device replace the stored ones,
 * except that a disabled wake-up keeps the stored wake-up time. The edit screens replace a
 * container in the parent fragment and add a back-stack entry, while sleep mode first asks for
 * confirmation in a dialog.
 */
package com.lorriro.smartpad.fragments.control.lite.groups;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceGroupSettingsFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteGroupSettings;
import com.lorriro.smartpad.utils.HourMinuteUtils;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class SettingsFragment extends SmartDeviceGroupFragment<SmartLite, SmartLiteGroup> {

    private static final String TAG = Debug.getClassTag(SettingsFragment.class);
    /**
     * Stored settings for this group, loaded in onCreateView. They fill the labels at first and
     * supply the wake-up time whenever the device reports wake-up as off, so onCreateView must run
     * before any settings update is shown.
     */
    private ISmartLiteGroupSettings settingsCached;

    /**
     * These labels are written only by setUpTimers(HourMinute, Timer) and stay null until
     * onCreateView has run.
     */
    private TextView wakeUpTimeOnView;
    private TextView timerTimeOnView;
    private TextView timerTimeOffView;

    public SettingsFragment() {
    }

    /**
     * Puts the group id into the arguments through the base class, so getGroupId() and getGroup()
     * work once the fragment is attached.
     */
    public static SettingsFragment newInstance(String groupId) {
        SettingsFragment f = new SettingsFragment();
        f.setArguments(f.createBundle(groupId));
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered under the key "settings_timers" on each resume. Every settings change redraws
        // the three time labels, which relies on onCreateView having already bound them.
        getEventsHelper().registerOnValueChangedListener("settings_timers", getGroup().getSettingsValueForEvents(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                setUpTimers(capturedValue);
            }
        });
        // Shows a value the group already holds right away instead of waiting for the next change
        // event.
        if(getGroup().settings().hasValue()){
            ObservableValue.CapturedValue<Settings> settingsCap = getGroup().settings();
            setUpTimers(settingsCap);
        }
        // read() is called after the listener is registered, so whatever this read reports through
        // the value's events reaches a listener that is already in place.
        getGroup().getSettingsValueForEvents().read();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        final SmartLiteGroup group = getGroup();
        View rootView = inflater.inflate(R.layout.smart_lite_group_settings_fragment, container, false);

        Button resetTimersButton = (Button) rootView.findViewById(R.id.smart_device_reset_timers_button);
        resetTimersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset writes a timer with both on and off at 00:00, then calls read() so the
                // labels are refreshed through the settings listener rather than set directly
                // here.
                group.setTimer(new Timer(new HourMinute(0, 0), new HourMinute(0, 0)));
                group.getSettingsValueForEvents().read();
            }
        });

        View wakeUpView = rootView.findViewById(R.id.smart_lite_settings_fragment_wake_up);
        wakeUpTimeOnView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_wake_up_timeon_value);


        View timerView = rootView.findViewById(R.id.smart_lite_settings_fragment_timer);
        timerTimeOnView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_timer_on_value);
        timerTimeOffView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_timer_off_value);

        View sleepModeView = rootView.findViewById(R.id.smart_lite_settings_fragment_sleep_mode);

        settingsCached = SmartSettingsProvider.getSmartLiteGroupSettings(group);

        // The shared device settings panel for the group goes into this fragment's own child
        // container, unlike the edit screens, which replace a container of the parent.
        getChildFragmentManager().beginTransaction().replace(
                R.id.smart_lite_settings_fragment_device_settings_container,
                SmartDeviceGroupSettingsFragment.newInstance(getGroupId()))
                .commit();


        // Each click handler passes any exception to MessagePresenter, so a failure shows a
        // message instead of escaping the click.
        wakeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editWakeUp();
                } catch (final Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editTimer();
                } catch (final Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // The first labels come from stored settings; device values that arrive later through
        // onResume overwrite them.
        setUpTimers(settingsCached.getWakeUp(), settingsCached.getTimer());

        sleepModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editSleepMode(group);
                } catch (final Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        return rootView;
    }

    /**
     * Does nothing when the captured value is empty, which leaves the current labels. Example: the
     * device reports isWakeUp() false with 07:30, and a timer from 18:00 to 23:15; the wake-up
     * label shows the stored wake-up time, not 07:30, while the timer labels show 18:00 and 23:15.
     */
    private void setUpTimers(ObservableValue.CapturedValue<Settings> settings) {

        if (settings.hasValue()) {
            Settings s = settings.getValue();
            HourMinute wakeUp = new HourMinute(s.getWakeUpHour(), s.getWakeUpMinute());
            if (!s.isWakeUp()) {
                wakeUp = settingsCached.getWakeUp();
            }
            Timer timer = new Timer(new HourMinute(s.getHourOn(),s.getMinuteOn()),new HourMinute(s.getHourOff(),s.getMinuteOff()));
            setUpTimers(wakeUp, timer);
        }
    }

    /**
     * A null timer passes null for both on and off to HourMinuteUtils; wakeUp is passed on as
     * given.
     */
    private void setUpTimers(HourMinute wakeUp, Timer timer) {
        wakeUpTimeOnView.setText(HourMinuteUtils.getHourMinuteString(wakeUp));
        timerTimeOnView.setText(HourMinuteUtils.getHourMinuteString(timer == null ? null : timer.getOn()));
        timerTimeOffView.setText(HourMinuteUtils.getHourMinuteString(timer == null ? null : timer.getOff()));
    }


    /**
     * Replaces the content of the parent fragment's scrolling container and adds a back-stack
     * entry, so Back returns to this settings screen. If getParentFragment() is null, the
     * NullPointerException reaches the catch in the click handler.
     */
    private void editWakeUp() {
        getParentFragment().getChildFragmentManager().beginTransaction().
                replace(
                        R.id.smart_device_group_main_fragment_with_scroll_fragment_container,
                        EditWakeUpFragment.newInstance(getGroupId())).addToBackStack(null).commit();
    }

    /**
     * Same navigation as editWakeUp, but it opens the timer editor for this group.
     */
    private void editTimer() {
        getParentFragment().getChildFragmentManager().beginTransaction().
                replace(
                        R.id.smart_device_group_main_fragment_with_scroll_fragment_container,
                        EditTimerFragment.newInstance(getGroupId())).addToBackStack(null).commit();
    }

    /**
     * Sleep mode starts only from the positive button. The negative button just dismisses the
     * dialog, and both buttons pass exceptions to MessagePresenter.
     */
    private void editSleepMode(final SmartLiteGroup group) {

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.ProgressDialogTheme)
                .setMessage(R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_message)
                .setPositiveButton(
                        R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    group.activateSleepMode();
                                } catch (final Exception exception) {
                                    MessagePresenter.getInstance().showException(exception);
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (final Exception exception) {
                                    MessagePresenter.getInstance().showException(exception);
                                }
                            }
                        }
                )
                .create();
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

}
