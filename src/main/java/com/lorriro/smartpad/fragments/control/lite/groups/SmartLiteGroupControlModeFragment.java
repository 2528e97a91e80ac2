/*
 * Shows whether a light group is in manual or timer mode and, in manual mode, an on/off switch. It
 * draws from the group's settings value once when the view is created and again on each change.
 * Switch taps and mode changes go to the parent fragment when that parent implements
 * LiteControlMode. While there is no settings value yet, it assumes manual mode with the switch
 * on.
 */
package com.lorriro.smartpad.fragments.control.lite.groups;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.fragments.control.lite.LiteControlMode;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLiteGroupControlModeFragment extends SmartDeviceGroupFragment<SmartLite, SmartLiteGroup> {

    /**
     * The parent fragment as a LiteControlMode, set in onAttach. It stays null when the parent
     * does not implement the interface, and then mode changes and taps affect only this view.
     */
    LiteControlMode liteControlMode;
    /**
     * Holds the last mode shown; the switch reacts to taps only while this is true.
     */
    boolean manualMode = true;
    private ImageView manualImageView;
    private ImageView timerImageView;
    private ImageView manualSwitch;

    /**
     * Rejects a null address; SmartLiteGroupMainFragment passes its group id here.
     */
    public static SmartLiteGroupControlModeFragment newInstance(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }

        SmartLiteGroupControlModeFragment fragment = new SmartLiteGroupControlModeFragment();
        fragment.setArguments(fragment.createBundle(address));
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getParentFragment() instanceof LiteControlMode) {
            liteControlMode = (LiteControlMode) getParentFragment();
        }
    }

    /**
     * Tells the parent first, then updates the field and icons, so it needs the views from
     * onCreateView. Manual mode shows the switch and highlights the on/off icon. Timer mode hides
     * the switch with INVISIBLE, which keeps its space, and highlights the timer icon.
     */
    private void setManualMode(boolean manual) {
        if (liteControlMode != null) {
            liteControlMode.setManual(manual);
        }
        manualMode = manual;
        if (manualMode) {
            manualSwitch.setVisibility(View.VISIBLE);
            manualImageView.setImageResource(R.drawable.ico_on_off_on);
            timerImageView.setImageResource(R.drawable.ico_timer);
        } else {
            manualSwitch.setVisibility(View.INVISIBLE);
            manualImageView.setImageResource(R.drawable.ico_on_off);
            timerImageView.setImageResource(R.drawable.ico_timer_on);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_lite_controle_mode_fragment, container, false);

        manualImageView = (ImageView) view.findViewById(R.id.mode_manual_icon);
        timerImageView = (ImageView) view.findViewById(R.id.mode_time_icon);
        manualSwitch = (ImageView) view.findViewById(R.id.switch_icon);
        manualSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manualMode && liteControlMode != null) {
                    liteControlMode.turnOnOff();
                }
            }
        });

        // Registered under "mode_control"; each settings change redraws both the mode icons and
        // the switch image.
        getEventsHelper().registerOnValueChangedListener("mode_control", getGroup().getSettingsValueForEvents(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                setUpView(capturedValue);
            }
        });

        // Draws the current state at once, before any change event arrives.
        setUpView(getGroup().settings());

        return view;
    }

    private void setUpView(ObservableValue.CapturedValue<Settings> settings) {
        if (!settings.hasValue()) {
            setManualMode(true);
            setUpSwitch(true);
        } else {
            // The mode comes from the group's isManualSafeMode(), while the switch image follows
            // the reported on state.
            setManualMode(getGroup().isManualSafeMode());
            setUpSwitch(settings.getValue().getIsOn());
        }
    }

    public void setUpSwitch(boolean isOn) {
        manualSwitch.setImageResource(isOn ? R.drawable.switch_on : R.drawable.switch_off);
    }



}
