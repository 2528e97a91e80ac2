/*
 * Drives one power button from the plug's relay value. The base class calls readButtonState on
 * each resume, which reads the relay only when no value is captured. onResume subscribes to
 * notifications and value changes so the button colour follows the relay, and onPause drops those
 * registrations. A press writes the inverse of the captured relay state and does nothing while no
 * value is known.
 */
package com.lorriro.smartpad.wear.fragment.device.plug;

import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.wear.fragment.tools.PowerControlFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugPowerFragment extends PowerControlFragment<SmartPlug> {
    /**
     * The tag repeats the main fragment's class name, so log lines from here carry that tag.
     */
    private static final String TAG = "SmartPlugMainWearFragment";

    public static SmartPlugPowerFragment newInstance(String address) {
        if(address == null)
            throw new IllegalArgumentException("address is missing.");
        SmartPlugPowerFragment fragment = new SmartPlugPowerFragment();
        fragment.setArguments(fragment.createBundle(address));
        return fragment;
    }

    @Override
    protected void readButtonState() {
        // Takes a snapshot of the relay value and requests a read only when nothing is captured,
        // so a known value is not read again on each resume.
        ObservableValue.CapturedValue<Boolean> settings = getDevice().relayActive().captureValue();
        if(!settings.hasValue())
            getDevice().relayActive().read();
    }

    @Override
    protected void powerButtonPressed() {
        // Any exception, including one from the write, is shown through MessagePresenter and not
        // rethrown.
        try {
            SmartPlug device = getDevice();
            ObservableValue.CapturedValue<Boolean> active = device.relayActive().captureValue();
            Log.i(TAG, "powerButtonPressed " + active.hasValue());
            // With no captured value there is nothing to invert, so the press is ignored; e.g. a
            // captured true writes false.
            if(active.hasValue()) {
                device.relayActive().write(!active.getValue());
            }
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both registrations are keyed to the view and removed in onPause, so each resume
        // registers them once.
        getEventsHelper().registerNotification(getView(), getDevice().relayActive());
        getEventsHelper().registerOnValueChangedListener(getView(), getDevice().relayActive(), new ObservableValue.OnValueChangedListener<Boolean>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Boolean> value) {
                // A missing value is treated as off.
                setPowerButtonState(value.hasValue() && value.getValue());
            }
        });
        // Applies the value already captured, so the button gets its colour without waiting for a
        // change event.
        ObservableValue.CapturedValue<Boolean> active = getDevice().relayActive().captureValue();
        Log.i(TAG, "powerButtonPressed-onResume " + active.hasValue());
        if(active.hasValue()) {
            setPowerButtonState(active.getValue());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getEventsHelper().unregisterAllEvents(getView());
    }
}
