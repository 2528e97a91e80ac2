/*
 * Shows the settings page for one SmartWat device. It embeds three child panels (general device
 * settings, A/B firmware and cost) and an LED on/off switch icon. The icon tracks the device's
 * ledOnOff value through a change listener registered on resume. Tapping the icon writes the
 * opposite state back to the device.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.fragments.control.SmartABFirmwareFragment;
import com.lorriro.smartpad.fragments.control.SmartDeviceSettingsFragment;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartWatSettingsFragment
       extends SmartDeviceFragment<SmartWat> {
    public static SmartWatSettingsFragment newInstance(String address) {
        if (address == null)
            throw new IllegalArgumentException("address is missing.");

        SmartWatSettingsFragment f = new SmartWatSettingsFragment();

        // Supply the device address as an argument.
        Bundle args = f.createBundle(address);
        f.setArguments(args);

        return f;
    }

    private ImageView mSwitchLed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.smart_wat_settings_fragment, container, false);
        // All three panels are added in one transaction against containers in the layout just
        // inflated, so the layout must define all three ids.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.smart_wat_settings_fragment_device_settings_container,
                         SmartDeviceSettingsFragment.newInstance(getAddress()))
                .replace(R.id.smart_wat_settings_fragment_device_firmware_container,
                         SmartABFirmwareFragment.newInstance(getAddress()))
                .replace(R.id.smart_wat_settings_fragment_device_cost_container,
                         SmartWatCostFragment.newInstance(getAddress()))
                .commit();

        // Kept in a field because onResume and setupActive need it after the view is built.
        mSwitchLed = (ImageView)rootView.findViewById(R.id.switch_icon);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is tied to this fragment's view, so it is registered again on each resume.
        // It only redraws the icon when a concrete value has arrived.
        getEventsHelper().registerOnValueChangedListener(getView(),
                                                         getDevice().ledOnOff(),
                                                         new ObservableValue.OnValueChangedListener<Boolean>() {
                                                             @Override
                                                             public void onValueChanged(ObservableValue.CapturedValue<Boolean> capturedValue) {
                                                                 if (capturedValue.hasValue())
                                                                     setupActive(capturedValue);
                                                             }
                                                         });

        mSwitchLed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes false only when the captured value equals true. In every other case,
                // including before a value is known, it writes true.
                getDevice().ledOnOff()
                           .write(!(getDevice().ledOnOff().captureValue().equalsValue(true)));
            }
        });

        // Draws the icon from the value already captured, since the listener reports only later
        // changes.
        setupActive(getDevice().ledOnOff().captureValue());
    }

    private void setupActive(ObservableValue.CapturedValue<Boolean> capturedValue) {
        Log.d("DD", "setupActive() called with: " + "capturedValue = [" + capturedValue + "]");

        // The icon is revealed only once a value is known. Until then its visibility stays as the
        // layout set it.
        if (capturedValue.hasValue()) {
            mSwitchLed.setVisibility(View.VISIBLE);
            mSwitchLed.setImageResource(capturedValue.getValue() ? R.drawable.switch_on : R.drawable.switch_off);
        }
    }
}
