/*
 * Shows the smart plug's comfort and eco temperatures and, when the host activity supports it,
 * lets the user tap either one to edit it. The comfort row follows the plug's targetTemperature
 * and the eco row its minimumTemperature; for each, onResume registers a change listener, paints
 * the captured value and then requests a read, so the read result redraws the row. Edits are not
 * made here: a tap hands the plug to the host activity through OnEditTemperatureRangeListener.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.TemperatureUtils;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class TemperatureRangeFragment extends SmartDeviceFragment<SmartPlug> {

    private static final String TAG = Debug.getClassTag(TemperatureRangeFragment.class);

    private OnEditTemperatureRangeListener mEditTemperatureRangeListener;

    /**
     * Throws IllegalArgumentException for a null address, which onResume later uses to look the
     * plug up.
     */
    public static TemperatureRangeFragment newInstance(final String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }

        final TemperatureRangeFragment f = new TemperatureRangeFragment();

        final Bundle args = f.createBundle(address);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(final Activity activity) {
        Log.d(TAG, "onAttach");

        try {
            super.onAttach(activity);

            // The listener is optional: a host activity that does not implement it leaves the
            // field null, and onResume then wires no click handlers, so both temperatures are
            // display-only.
            if (activity instanceof OnEditTemperatureRangeListener) {
                mEditTemperatureRangeListener = (OnEditTemperatureRangeListener) activity;
            }
        } catch (Exception exception) {
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.temperature_ranges_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final SmartPlug device = (SmartPlug) SmartPadApp.getInstance().getDevice(getAddress());

        final TextView comfortView =
                (TextView) view.findViewById(
                        R.id.temperature_ranges_fragment_comfort_temperature_value);
        final TextView ecoView =
                (TextView) view.findViewById(
                        R.id.temperature_ranges_fragment_eco_temperature_value);

        if (mEditTemperatureRangeListener != null) {
            final View comfortContainer =
                    view.findViewById(
                            R.id.temperature_ranges_fragment_comfort_temperature_container);
            final View ecoContainer =
                    view.findViewById(
                            R.id.temperature_ranges_fragment_eco_temperature_container);

            comfortContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        final ObservableValue.CapturedValue<Float> comfortTemperature =
                                device.targetTemperature().captureValue();

                        // The editor is opened only when a comfort temperature has been captured;
                        // a tap before any value arrives is ignored.
                        if (comfortTemperature.hasValue()) {
                            mEditTemperatureRangeListener.onEditComfortTemperature(device);
                        }
                    } catch (Exception ex) {
                        MessagePresenter.getInstance().showException(ex);
                    }
                }
            });
            ecoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        final ObservableValue.CapturedValue<Float> ecoTemperature =
                                device.minimumTemperature().captureValue();

                        // Same rule for the eco row, which is backed by minimumTemperature.
                        if (ecoTemperature.hasValue()) {
                            mEditTemperatureRangeListener.onEditEcoTemperature(device);
                        }
                    } catch (Exception ex) {
                        MessagePresenter.getInstance().showException(ex);
                    }
                }
            });
        }

        // Listener first, then the captured value, then the read, so the comfort text shows any
        // value already known and is updated when the read returns.
        getEventsHelper().registerOnValueChangedListener(view, device.targetTemperature(), new
                ObservableValue.OnValueChangedListener<Float>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<Float>
                                                       targetTemperature) {
                        showTemperature(device, comfortView, targetTemperature);
                    }
                });

        showTemperature(device, comfortView, device.targetTemperature().captureValue());

        device.targetTemperature().read();

        // The eco row follows the same register, show, read sequence for minimumTemperature.
        getEventsHelper().registerOnValueChangedListener(view, device.minimumTemperature(), new
                ObservableValue.OnValueChangedListener<Float>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<Float>
                                                       minimumTemperature) {
                        showTemperature(device, ecoView, minimumTemperature);
                    }
                });

        showTemperature(device, ecoView, device.minimumTemperature().captureValue());

        device.minimumTemperature().read();
    }

    private void showTemperature(final SmartPlug device, final TextView temperatureView, final
    ObservableValue.CapturedValue<Float> temperature) {
        // Values are held in Celsius and converted here to the unit chosen in the settings, which
        // is looked up on every call so each update uses the current setting; the captured value
        // is passed as is, so the missing-value case is left to TemperatureUtils.
        temperatureView.setText(TemperatureUtils.getTemperatureStringFromCelsius(temperature,
                SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit()));
    }


    /**
     * Implemented by a host activity that can open editors for the two temperatures; each method
     * receives the plug whose value was tapped.
     */
    public interface OnEditTemperatureRangeListener {
        void onEditComfortTemperature(final SmartPlug device);

        void onEditEcoTemperature(final SmartPlug device);
    }
}
