/*
 * Lets the user change one of a SmartPlug's two temperature settings, chosen by the mode argument:
 * comfort mode edits the target temperature and any other mode edits the minimum. Values are
 * stored in Celsius but shown in the unit from the app settings. onResume converts the captured
 * value for display and splits it into whole and tenth pickers bounded by a converted 10.0 to 29.9
 * range. It also shows a warning that quotes the other setting. Save enables once a picker differs
 * from the start; it converts back to Celsius, rounds to one decimal, writes the value and pops
 * the back stack.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorriro.smartpad.OnDeviceDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.TemperatureUtils;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * A fragment which allows editing target and minimum temperature for SmartPlug.
 */
public class EditTemperatureRangeFragment extends SmartDeviceFragment<SmartPlug> {
    private static final String TAG = Debug.getClassTag(EditTemperatureRangeFragment.class);
    private static final String MODE = "mode";

    public static final int MODE_COMFORT = 1;
    public static final int MODE_ECO = 2;

    /**
     * Stays null unless the attached activity implements the listener, and in that case onResume
     * registers no disconnect forwarding.
     */
    private OnDeviceDisconnectedListener mDeviceDisconnectedListener = null;

    /**
     * Requires an address, but the mode is not checked: any value other than MODE_COMFORT behaves
     * as eco mode wherever isComfortMode is consulted.
     */
    public static EditTemperatureRangeFragment newInstance(String address, int mode) {
        if (address == null)
            throw new IllegalArgumentException("address is missing.");

        EditTemperatureRangeFragment f = new EditTemperatureRangeFragment();

        Bundle args = f.createBundle(address);
        args.putInt(MODE, mode);

        f.setArguments(args);
        return f;
    }

    public int getMode() {
        return getArguments().getInt(MODE);
    }
    public boolean isComfortMode() {
        return getMode() == MODE_COMFORT;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        try {
            super.onAttach(activity);

            if (activity instanceof OnDeviceDisconnectedListener) {
                mDeviceDisconnectedListener = (OnDeviceDisconnectedListener) activity;
            }
        } catch (Exception exception) {
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The mode picks one of two layouts, and both must contain every view id looked up in
        // onResume.
        View result = inflater.inflate(isComfortMode() ?
                                        R.layout.edit_comfort_temperature_fragment : R.layout.edit_eco_temperature_fragment, container, false);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        // Looked up from the app by address and cast to SmartPlug, so the address must name a
        // device of that type.
        final SmartPlug device = (SmartPlug) SmartPadApp.getInstance().getDevice(getAddress());

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        deviceName.setText(device.getName());
        final NumberPicker editTemperatureMajor = (NumberPicker) view.findViewById(R.id.edit_temperature_major);
        final NumberPicker editTemperatureMinor = (NumberPicker) view.findViewById(R.id.edit_temperature_minor);
        final NumberPicker editTemperatureScale = (NumberPicker) view.findViewById(R.id.edit_temperature_scale);

        TextView editTemperatureWarning = (TextView) view.findViewById(R.id.edit_temperature_warning);
        TextView conversionTemperatureWarning = (TextView) view.findViewById(R.id.edit_temperature_conversion_warning);
        final Button editTemperatureSave = (Button) view.findViewById(R.id.edit_temperature_save);

        // Read once per resume; the save handler converts back with this same unit even if the
        // setting changes while the screen is open.
        final int temperatureUnit = SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit();

        // Get and convert the edited temperature.
        final CharacteristicValue<Float> temperature = isComfortMode() ? device.targetTemperature() : device.minimumTemperature();
        float temperatureValue = TemperatureUtils.convertTemperatureFromCelsius(temperature.captureValue().getValue(), temperatureUnit);

        if (mDeviceDisconnectedListener != null) {
            getEventsHelper().registerOnStateChangedListener(view, device, new BluetoothLeDevice.OnStateChangeListener() {
                @Override
                public void onStateChanged() {
                    // State 0 means the device got disconnected.
                    if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
                        mDeviceDisconnectedListener.onDeviceDisconnected(device);
                    }
                }
            });
        }

        // Capture the other temperature and use it to display temperature range warning.
        CharacteristicValue<Float> otherTemperature = isComfortMode() ? device.minimumTemperature() : device.targetTemperature();
        ObservableValue.CapturedValue<Float> otherTemperatureValue = otherTemperature.captureValue();
        // The conversion warning is hidden only when the unit setting equals 1.
        conversionTemperatureWarning.setVisibility((temperatureUnit == 1) ? View.GONE : View.VISIBLE);
        // The first argument is a gap, not a reading: converting 3.0 and 0.0 and subtracting shows
        // how large a 3-degree Celsius difference is in the display unit. The second argument is
        // the other setting, taken from its captured value.
        editTemperatureWarning.setText(String.format(getString(isComfortMode() ? R.string.edit_comfort_temperature_warning : R.string.edit_eco_temperature_warning),
                                                     TemperatureUtils.getTemperatureString(TemperatureUtils.convertTemperatureFromCelsius(3.0f, temperatureUnit) -
                                                                                           TemperatureUtils.convertTemperatureFromCelsius(0.0f, temperatureUnit), temperatureUnit),
                                                     TemperatureUtils.getTemperatureStringFromCelsius(otherTemperatureValue, temperatureUnit)));

        // Splits the value for the pickers by truncation: 21.5 gives major 21 and minor (int)
        // 215.0 % 10 = 5. These starting values are also what the change listener compares
        // against.
        final int major = (int) temperatureValue;
        final int minor = (int) (temperatureValue * 10.0f) % 10;

        // Allowed range is 10.0 to 29.9 degrees Celsius.
        int minRange = (int) Math.ceil(TemperatureUtils.convertTemperatureFromCelsius(10.0f, temperatureUnit));
        // Using ceil for the lower bound and floor for the upper keeps whole-degree picker values
        // inside the converted range; in Celsius this gives 10 to 29.
        int maxRange = (int) Math.floor(TemperatureUtils.convertTemperatureFromCelsius(29.9f, temperatureUnit));

        editTemperatureMajor.setMinValue(minRange);
        editTemperatureMajor.setMaxValue(maxRange);
        editTemperatureMajor.setValue(major);

        editTemperatureMinor.setMinValue(0);
        editTemperatureMinor.setMaxValue(9);
        editTemperatureMinor.setValue(minor);

        // A one-entry picker that only acts as a label for the unit symbol.
        editTemperatureScale.setMinValue(0);
        editTemperatureScale.setMaxValue(0);
        editTemperatureScale.setDisplayedValues(new String[] { TemperatureUtils.getTemperatureUnitString(temperatureUnit) } );

        NumberPicker.OnValueChangeListener onMajorMinorChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    // Save stays disabled until the value differs from the starting one, and
                    // moving back to the starting value disables it again.
                    editTemperatureSave.setEnabled((editTemperatureMajor.getValue() != major) ||
                                                   (editTemperatureMinor.getValue() != minor));
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        };

        editTemperatureSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Rebuilds the shown number, so major 21 and minor 5 give 21.5, and converts
                    // it to Celsius with the unit captured in onResume.
                    float newTemperature = TemperatureUtils.convertTemperatureToCelsius(editTemperatureMajor.getValue() + editTemperatureMinor.getValue() / 10.0f, temperatureUnit);
                    // Rounding to tenths works like this: a converted 21.4999 becomes
                    // Math.round(214.999) = 215, which then gives 21.5.
                    newTemperature = ((float)Math.round(newTemperature * 10.0f)) / 10.0f; // Better round the result a bit.

                    // Write the new temperature.
                    temperature.write((Float)newTemperature);

                    // Go back.
                    getFragmentManager().popBackStack();
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        editTemperatureMajor.setOnValueChangedListener(onMajorMinorChangeListener);
        editTemperatureMinor.setOnValueChangedListener(onMajorMinorChangeListener);
    }
}
