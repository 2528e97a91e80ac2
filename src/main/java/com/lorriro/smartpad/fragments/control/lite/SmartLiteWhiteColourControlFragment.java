/*
 * Drives a SmartLite from one layout in one of two modes, chosen by a boolean argument: white mode
 * shows a color-temperature bar, while color mode shows a color picker and five preset sequence
 * buttons. Every user action is forwarded to the LiteControl, and the controls change only when
 * device state comes back. After wiring the views, the fragment asks the control for settings.
 * Each Settings delivered through onFragmentUpdate then sets visibility, the power icon and the
 * bar positions.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.ColorPickerView;

public class SmartLiteWhiteColourControlFragment extends SmartDeviceFragment<SmartLite> implements UpdateChildFragment {

    /**
     * Argument key for the mode flag; unlike the LiteControl, this flag survives recreation
     * because it lives in the arguments Bundle.
     */
    private static final String WHITE_CONTROL = "whiteControl";
    private ColorPickerView colorPickerView;
    private ImageView powerButton;
    private LinearLayout sequenceContainer;
    private SeekBar brightnessSeekBar;
    private ImageView brightnessSeekMin;
    private ImageView brightnessSeekMax;
    private LinearLayout temperatureContainer;
    private SeekBar temperatureSeekBar;
    private ImageView temperatureSeekMin;
    private ImageView temperatureSeekMax;
    LiteControl liteControl;

    public static SmartLiteWhiteColourControlFragment newInstance(boolean whiteControl, LiteControl liteControl) {
        SmartLiteWhiteColourControlFragment fragment = new SmartLiteWhiteColourControlFragment();
        Bundle args = new Bundle();
        args.putBoolean(WHITE_CONTROL, whiteControl);
        fragment.setArguments(args);
        // The control is held only in a field, so an instance recreated by the system has none;
        // onCreateView checks for that.
        fragment.setListener(liteControl);
        return fragment;
    }

    private void setListener(LiteControl control) {
        this.liteControl = control;
    }

    private boolean isWhiteControl() {
        // true selects white mode and false selects color mode.
        return getArguments().getBoolean(WHITE_CONTROL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (liteControl == null) {
            // Restored by the system without newInstance; the host builds a new child when it
            // resumes.
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        View v = inflater.inflate(R.layout.smart_lite_rgb_fragment, container, false);
        setUpView(v);
        return v;
    }

    private void setUpView(View v) {
        colorPickerView = (ColorPickerView) v.findViewById(R.id.color_picker);
        powerButton = (ImageView) v.findViewById(R.id.control_smart_lite_fragment_power_on_off);
        sequenceContainer = (LinearLayout) v.findViewById(R.id.tmp_icon_sequence_container);
        temperatureContainer = (LinearLayout) v.findViewById(R.id.tmp_icon_temperature_container);
        brightnessSeekMin = (ImageView) v.findViewById(R.id.brightness_seek_min);
        brightnessSeekMax = (ImageView) v.findViewById(R.id.brightness_seek_max);
        brightnessSeekBar = (SeekBar) v.findViewById(R.id.brightness_seek);
        temperatureSeekMin = (ImageView) v.findViewById(R.id.cct_seek_min);
        temperatureSeekMax = (ImageView) v.findViewById(R.id.cct_seek_max);
        temperatureSeekBar = (SeekBar) v.findViewById(R.id.cct_seek);
        // Power and brightness are wired in both modes.
        setUpBaseActions(powerButton, brightnessSeekBar);
        if (!isWhiteControl()) {
            // INVISIBLE rather than GONE keeps the hidden controls' space in the layout.
            temperatureContainer.setVisibility(View.INVISIBLE);
            setUpSequenses(v);
            setUpColorActions(colorPickerView);
        } else {
            colorPickerView.setVisibility(View.INVISIBLE);
            sequenceContainer.setVisibility(View.INVISIBLE);
            setUpWhiteActions(temperatureSeekBar);
        }
        // This is requested last, after every view and listener is in place, so a Settings update
        // sent in response finds the controls ready.
        liteControl.getSettingsForUpdate();
    }

    private void showHideBightness(boolean isVisible) {
        int newState = isVisible ? View.VISIBLE : View.INVISIBLE;
        brightnessSeekBar.setVisibility(newState);
        brightnessSeekMax.setVisibility(newState);
        brightnessSeekMin.setVisibility(newState);
    }

    private void showHideTemperature(boolean isVisible) {
        int newState = isVisible ? View.VISIBLE : View.INVISIBLE;
        temperatureSeekBar.setVisibility(newState);
        temperatureSeekMax.setVisibility(newState);
        temperatureSeekMin.setVisibility(newState);
    }

    private void showHideColourPicker(boolean isVisible) {
        int newState = isVisible ? View.VISIBLE : View.INVISIBLE;
        colorPickerView.setVisibility(newState);
    }

    private void showHideSequences(boolean isVisible) {
        int newState = isVisible ? View.VISIBLE : View.INVISIBLE;
        sequenceContainer.setVisibility(newState);
    }

    private void setUpBaseActions(ImageView powerButton, SeekBar brightnessSeek) {
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liteControl.turnOnOff();
            }
        });
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags are forwarded: setProgress from updateBrightness also fires this
                // listener, with fromUser false, and that must not echo back to the device.
                if (fromUser) {
                    liteControl.brightnessChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setUpWhiteActions(SeekBar temperatureSeek) {
        temperatureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same guard as for brightness, so updateTemperature does not resend the value it
                // just received.
                if (fromUser) {
                    liteControl.temperatureChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setUpColorActions(ColorPickerView colorPickerView) {
        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // Each picker change is sent as soon as it arrives.
                liteControl.setColor(color);
            }
        });
    }

    private void setUpSequenses(View root) {
        final View[] sequenses = new View[5];
        sequenses[0] = root.findViewById(R.id.control_smart_lite_fragment_seq_1);
        sequenses[1] = root.findViewById(R.id.control_smart_lite_fragment_seq_2);
        sequenses[2] = root.findViewById(R.id.control_smart_lite_fragment_seq_3);
        sequenses[3] = root.findViewById(R.id.control_smart_lite_fragment_seq_4);
        sequenses[4] = root.findViewById(R.id.control_smart_lite_fragment_seq_5);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < sequenses.length; i++) {
                    if (v == sequenses[i]) {
                        // Passes the 0-based button position, 0..4.
                        liteControl.setColorSequence(i);
                        break;
                    }
                }
            }
        };
        for (int i = 0; i < sequenses.length; i++) {
            sequenses[i].setOnClickListener(listener);
        }
    }


    private void updateTurnOnOffViews(boolean isOn) {
        // The temperature bar needs all three conditions: CCT support, white mode and the light
        // switched on.
        if (liteControl.isTccSupported() && isWhiteControl()) {
            showHideTemperature(isOn);
        } else {
            showHideTemperature(false);
        }
        showHideBightness(isOn);
        // In white mode the picker and sequence buttons were hidden in setUpView and stay hidden.
        if (!isWhiteControl()) {
            showHideColourPicker(isOn);
            showHideSequences(isOn);
        }
        if (isOn) {
            powerButton.setImageResource(R.drawable.button_power_on);
        } else {
            powerButton.setImageResource(R.drawable.button_power_off);
        }
    }

    private void updateBrightness(int progress) {
        brightnessSeekBar.setProgress(progress);
    }

    private void updateTemperature(int progress) {
        temperatureSeekBar.setProgress(progress);
    }

    private void updateControls(Settings settings) {
        boolean isOn = settings.getIsOn();
        updateTurnOnOffViews(isOn);
        updateBrightness(settings.getBrightness());
        // This also runs in color mode, where the hidden bar just takes the value; no listener is
        // attached to it in that mode, so nothing is sent.
        updateTemperature(settings.getCct());
    }

    @Override
    public void onFragmentUpdate(Settings liteSettings) {
        // Applies every pushed Settings in full, with no comparison against the previous state.
        updateControls(liteSettings);
    }

}
