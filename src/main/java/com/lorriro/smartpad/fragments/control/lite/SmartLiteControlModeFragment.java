/*
 * Shows whether a SmartLite runs in manual or timer mode and, in manual mode, an on/off switch. A
 * settings change listener and the initial captured value both go through setUpView, which sets
 * the mode icons and the switch image. A tap on the switch is forwarded to the parent fragment
 * when that parent implements LiteControlMode.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLiteControlModeFragment extends SmartDeviceFragment<SmartLite> {

    private ImageView manualImageView;
    private ImageView timerImageView;
    private ImageView manualSwitch;

    /**
     * Manual mode -true
     * Timer mode -false
     */
    boolean manualMode = true;
    /**
     * Parent found in onAttach. It stays null when the parent does not implement LiteControlMode,
     * and each use checks for that.
     */
    LiteControlMode liteControlMode;

    public static SmartLiteControlModeFragment newInstance(@NonNull String deviceAddress) {
        if (deviceAddress == null)
            throw new IllegalArgumentException("address is missing.");

        SmartLiteControlModeFragment instance = new SmartLiteControlModeFragment();
        Bundle arguments = instance.createBundle(deviceAddress);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(getParentFragment() instanceof LiteControlMode)
            liteControlMode = (LiteControlMode) getParentFragment();
    }

    /**
     * Manual mode shows the switch and lights the manual icon. Timer mode hides the switch with
     * INVISIBLE, which keeps its layout space, and lights the timer icon.
     */
    private void setManualMode(boolean manual) {
        if(liteControlMode != null)
            liteControlMode.setManual(manualMode);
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_lite_controle_mode_fragment, container, false);

        manualImageView = ((ImageView) view.findViewById(R.id.mode_manual_icon));
        timerImageView = ((ImageView) view.findViewById(R.id.mode_time_icon));
        manualSwitch = (ImageView) view.findViewById(R.id.switch_icon);
        manualSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored in timer mode or when no LiteControlMode parent was found.
                if(manualMode == true && liteControlMode != null)
                    liteControlMode.turnOnOff();
            }
        });

        // Registered only after the views are found, since setUpView touches them. The current
        // captured value is then applied at once, so the view does not wait for a change.
        getEventsHelper().registerOnValueChangedListener("mode_control", this.getDevice().settings(),
                new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> settings) {
                setUpView(settings);
            }
        });
        setUpView(getDevice().settings().captureValue());
        return view;
    }

    private void setUpView(ObservableValue.CapturedValue<Settings> updatedSetting) {
        // With no settings captured yet, the view defaults to manual mode with the switch drawn as
        // on.
        if(!updatedSetting.hasValue()) {
            setManualMode(true);
            setUpSwitch(true);
        } else {
            setManualMode(updatedSetting.getValue().isManualSafeMode());
            setUpSwitch(updatedSetting.getValue().getIsOn());
        }
    }

    public void setUpSwitch(boolean deviceTurned) {
        manualSwitch.setImageResource(deviceTurned ? R.drawable.switch_on : R.drawable.switch_off);
    }
}
