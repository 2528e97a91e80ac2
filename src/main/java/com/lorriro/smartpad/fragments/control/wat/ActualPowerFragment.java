/*
 * Shows a SmartWat's live power-line readings (consumption, voltage, current, frequency) as four
 * styled text lines plus a MeasureView gauge. onCreateView binds the views and loads the asset
 * font. onResume zeroes the display, registers a listener on the device's powerLine value under
 * the "powerline" key, then requests a read. Each captured PowerLineStatus then passes through
 * setValues into setText, and its consumption also goes to the gauge. setText uses mFont, so it
 * needs onCreateView to have run first.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartwat.PowerLineStatus;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.MeasureView;
import com.lorriro.smartpad.utils.CustomTypefaceSpan;

import pl.zalbeno.bluetoothle.ObservableValue;

/**
 * Power consumpion
 * Voltage
 * Curent
 * Frequency
 */
public class ActualPowerFragment extends SmartDeviceFragment<SmartWat> {
    private static final String FONT = "Open.ttf";
    private static final String TAG = ActualPowerFragment.class.getSimpleName();

    private TextView mPowerConsumption;
    private TextView mPowerValue;
    private TextView mCurrent;
    private TextView mFrequency;

    private MeasureView mPowerConsumtionMesure;

    private Typeface mFont;

    /**
     * Puts the device address into the fragment arguments through createBundle, so the fragment
     * can be rebuilt from its arguments alone.
     */
    public static ActualPowerFragment newInstance(@NonNull String address) {
        ActualPowerFragment f = new ActualPowerFragment();
        Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.actual_power_fragment, null);

        mPowerConsumption = (TextView) view.findViewById(R.id.actual_power_consumption);
        mPowerValue = (TextView) view.findViewById(R.id.actual_power_value);
        mCurrent = (TextView) view.findViewById(R.id.actual_power_current);
        mFrequency = (TextView) view.findViewById(R.id.actual_power_frequency);
        // Loaded once per view creation and shared by every setText call.
        mFont = Typeface.createFromAsset(getActivity().getAssets(), FONT);
        mPowerConsumtionMesure = (MeasureView) view.findViewById(R.id.actual_power_consumption_measure);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Zeros are shown until the first reading arrives, so each line already carries its number
        // format and unit.
        setValues(0, 0, 0, 0);
        // The listener is registered before the read at the end of this method, so the result of
        // that read reaches it.
        getEventsHelper().registerOnValueChangedListener("powerline", ((SmartWat) getDevice()).powerLine(), new ObservableValue.OnValueChangedListener<PowerLineStatus>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<PowerLineStatus> capturedValue) {
                // A capture without a value is ignored, and the previously shown numbers stay on
                // screen.
                if(capturedValue.hasValue()) {
                    Log.d(TAG, "onValueChanged() called with: " + "capturedValue = [" + capturedValue + "]");
                    PowerLineStatus status = capturedValue.getValue();
                    setValues(status.getPowerConsumtion(),
                            status.getVoltage(),
                            status.getCurrent(),
                            status.getFrequency());

                    // The gauge gets the same consumption figure as the text line.
                    mPowerConsumtionMesure.setValue(status.getPowerConsumtion());
                }
            }
        });

        ((SmartWat) getDevice()).powerLine().read();
    }

    /**
     * Each number is formatted by its string resource, and the unit symbol is appended after it.
     */
    private void setValues(float powerCosumtion, int voltage, float current, int frequency) {

        setText(mPowerConsumption, getString(R.string.power_consumtion, powerCosumtion), "W");
        setText(mPowerValue, getString(R.string.power_voltage, voltage), "V");
        setText(mCurrent, getString(R.string.current, current), "A");
        setText(mFrequency, getString(R.string.frequency, frequency), "Hz");
    }

    /**
     * Only the formatted value, from 0 to value.length(), gets the custom typeface and colour, and
     * the unit suffix keeps the view's default style. For example, with value "230" and unit "V",
     * indices 0–3 are styled and the "V" is not.
     */
    public void setText(TextView textView, String value, String mesureType){
        CustomTypefaceSpan boldSpan = new CustomTypefaceSpan(mFont);
        SpannableStringBuilder SS = new SpannableStringBuilder(value + mesureType);
        ForegroundColorSpan font = new ForegroundColorSpan(getResources().getColor(R.color.spalsh_screen));
        SS.setSpan(boldSpan, 0, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SS.setSpan(font, 0, value.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setText(SS);
    }
}
