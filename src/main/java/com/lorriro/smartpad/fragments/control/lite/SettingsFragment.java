/*
 * Shows a SmartLite device's settings screen. onCreateView embeds device-settings and firmware
 * child fragments and fills the wake-up and timer labels from locally stored settings. It also
 * wires rows that open the wake-up, timer and group editors, a timer reset, and a sleep-mode
 * confirmation dialog. onResume registers a listener on the device's settings, shows any value
 * already captured, and always requests a fresh read so the labels follow the device. The editor
 * screens replace the parent fragment's container and go on the back stack, so back returns here.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.control.SmartABFirmwareFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceAddToGroupFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceCreateGroupFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;
import com.lorriro.smartpad.fragments.control.SmartSecondEditionFirmwareFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteSettings;
import com.lorriro.smartpad.utils.HourMinuteUtils;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class SettingsFragment extends SmartDeviceFragment<SmartLite>{

    private static final String TAG = Debug.getClassTag(SettingsFragment.class);
    /**
     * The three time labels are found in onCreateView and written only by setUpTimers.
     */
    private TextView wakeUpTimeOnView;
    private TextView timerTimeOnView;
    private TextView timerTimeOffView;
    /**
     * The locally stored settings, used for the first display and as the wake-up time shown when
     * the device reports wake-up as off.
     */
    private ISmartLiteSettings settingsCached;

    public static SettingsFragment newInstance(String address){
        SettingsFragment f = new SettingsFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is keyed by a fixed name. It turns each new settings value into label text.
        getEventsHelper().registerOnValueChangedListener("settings_timers",getDevice().settings(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                setUpTimers(capturedValue);
            }
        });

        // A value already captured is shown at once, so the labels do not wait for the read below.
        if(getDevice().settings().captureValue().hasValue()){
            ObservableValue.CapturedValue<Settings> settingsCap=getDevice().settings().captureValue();
            setUpTimers(settingsCap);
        }

        // A read is requested on every resume, even when a value is captured; its result arrives
        // through the listener above.
        getDevice().settings().read();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        final SmartLite device=getDevice();
        View rootView = inflater.inflate(R.layout.smart_lite_settings_fragment,container,false);

        Button resetTimersButton=(Button)rootView.findViewById(R.id.smart_device_reset_timers_button);
        // Reset sends a 00:00 to 00:00 timer to the device, then reads settings back so the labels
        // show what the device now reports.
        resetTimersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                device.setTimer(new Timer(new HourMinute(0,0),new HourMinute(0,0)));
                device.settings().read();
            }
        });

        View wakeUpView=rootView.findViewById(R.id.smart_lite_settings_fragment_wake_up);
        wakeUpTimeOnView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_wake_up_timeon_value);
        View timerView = rootView.findViewById(R.id.smart_lite_settings_fragment_timer);
        timerTimeOnView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_timer_on_value);
        timerTimeOffView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_timer_off_value);

        View sleepModeView = rootView.findViewById(R.id.smart_lite_settings_fragment_sleep_mode);

        settingsCached = SmartSettingsProvider.getSmartLiteSettings(device);

        // Both child fragments belong to this fragment's own child manager. The firmware fragment
        // is the second-edition one when isSecondVersion() is true, otherwise the AB one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_lite_settings_fragment_device_settings_container,SmartDeviceSettingsFragment.newInstance(getAddress()))
                .replace(R.id.smart_lite_settings_fragment_device_firmware_container, getDevice().isSecondVersion() ? SmartSecondEditionFirmwareFragment.newInstance(getAddress()): SmartABFirmwareFragment.newInstance(getAddress()))
                .commit();

        // Each click handler catches exceptions and passes them to MessagePresenter instead of
        // letting them leave the listener.
        wakeUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    editWakeUp();
                }catch(Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        timerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    editTimer();
                }catch (Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // The labels first show the stored wake-up time and timer; device values replace them in
        // onResume.
        setUpTimers(settingsCached.getWakeUp(), settingsCached.getTimer());

        sleepModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    editSleepMode(device);
                }catch (Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        setupGroups(rootView);

        return rootView;
    }

    /**
     * A capture without a value is ignored. The timer always comes from the device, but when
     * isWakeUp() is false the stored wake-up time is shown instead. For example, if the device has
     * wake-up off and 06:45 is stored, the label shows 06:45.
     */
    private void setUpTimers(ObservableValue.CapturedValue<Settings> settings){
        if(settings.hasValue()){
            Settings s=settings.getValue();
            HourMinute wakeUp=new HourMinute(s.getWakeUpHour(),s.getWakeUpMinute());
            if(!s.isWakeUp())
                wakeUp=settingsCached.getWakeUp();
            Timer timer=new Timer(new HourMinute(s.getHourOn(), s.getMinuteOn()), new HourMinute(s.getHourOff(), s.getMinuteOff()));

            setUpTimers(wakeUp, timer);
        }
    }

    /**
     * timer may be null when it comes from the local store; null is then passed for both the on
     * and the off labels.
     */
    private void setUpTimers(HourMinute wakeUp, Timer timer) {
        wakeUpTimeOnView.setText(HourMinuteUtils.getHourMinuteString(wakeUp));
        timerTimeOnView.setText(HourMinuteUtils.getHourMinuteString(timer==null ? null : timer.getOn()));
        timerTimeOffView.setText(HourMinuteUtils.getHourMinuteString(timer ==null ? null : timer.getOff()));
    }

    private void setupGroups(View rootView) {
        TextView createGroupView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_group_settings_create);
        TextView addToGroupView = (TextView) rootView.findViewById(R.id.smart_lite_settings_fragment_group_settings_add);
        ImageView groupSepatatorView = (ImageView) rootView.findViewById(R.id.smart_lite_settings_fragment_group_settings_separator);

        // With zero groups, only "create group" stays visible; the "add to group" row and its
        // separator are hidden.
        int groupCount = SmartPadApp.getInstance().getGroupCount();

        if(groupCount==0){
            addToGroupView.setVisibility(View.GONE);
            groupSepatatorView.setVisibility(View.GONE);
        }else{
            addToGroupView.setVisibility(View.VISIBLE);
            groupSepatatorView.setVisibility(View.VISIBLE);
        }

        createGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    createGroup();
                }catch (Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        addToGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    addToGroup();
                }catch (Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
    }

    /**
     * The editor replaces the parent's scroll container and is added to the back stack. The
     * wake-up and timer editors pop it themselves after a successful save.
     */
    private void editWakeUp(){
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_device_main_fragment_with_scrool_fragment_container, EditWakeUpFragment.newInstance(getAddress()))
                .addToBackStack(null)
                .commit();
    }

    private void editTimer(){
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_device_main_fragment_with_scrool_fragment_container, EditTimerFragment.newInstance(getAddress()))
                .addToBackStack(null)
                .commit();
    }

    private void createGroup(){
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_device_main_fragment_with_scrool_fragment_container, SmartDeviceCreateGroupFragment.newInstance(getAddress()))
                .addToBackStack(null)
                .commit();
    }

    private void addToGroup(){
        getParentFragment().getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_device_main_fragment_with_scrool_fragment_container, SmartDeviceAddToGroupFragment.newInstance(getAddress()))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sleep mode starts only after the positive button; the negative button just dismisses.
     * setCanceledOnTouchOutside(false) keeps a tap outside the dialog from closing it.
     */
    private void editSleepMode(final SmartLite device) {
            AlertDialog dialog=new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_message)
                    .setPositiveButton(R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                device.activateSleepMode();
                            }catch (Exception exception){
                                MessagePresenter.getInstance().showException(exception);
                            }
                        }
                    })
                    .setNegativeButton(R.string.smart_lite_settings_fragment_sleep_mode_activate_confirmation_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                dialog.dismiss();
                            }catch (Exception exception){
                                MessagePresenter.getInstance().showException(exception);
                            }
                        }
                    })
                    .create();
        dialog.setCanceledOnTouchOutside(false);
            dialog.show();
    }

}
