/*
 * Drives a power toggle for a SmartLite bulb from its captured settings. A press turns the bulb
 * off if the settings say it is on, and on otherwise. While the fragment is resumed, a listener
 * keeps the button state in step with changes to the settings value. The listener is registered in
 * onResume and removed in onPause.
 */
package com.lorriro.smartpad.wear.fragment.device.lite;

import android.os.Bundle;

import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.wear.fragment.tools.PowerControlFragment;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLitePowerFragment extends PowerControlFragment<SmartLite>{
    public static SmartLitePowerFragment newInstance(String deviceAddress){
        if(deviceAddress == null) throw new IllegalArgumentException("address is missing.");

        SmartLitePowerFragment newFragment = new SmartLitePowerFragment();
        Bundle args = newFragment.createBundle(deviceAddress);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected void readButtonState() {
        SmartLite device = getDevice();
        ObservableValue.CapturedValue<Settings> capturedValue =  device.settings().captureValue();
        // It reads only when nothing is captured yet. The button is then updated through the
        // listener registered in onResume.
        if(!capturedValue.hasValue()){
            device.settings().read();
        }
    }

    @Override
    protected void powerButtonPressed() {
        try{
            SmartLite device = getDevice();
            ObservableValue.CapturedValue<Settings> capturedValue = device.settings().captureValue();

            // Without a captured value the on/off state is unknown, so the press is ignored.
            if(capturedValue.hasValue()){
                Settings settings = capturedValue.getValue();

                if(settings.getIsOn()){
                    device.turnOff();
                }else{
                    device.turnOn();
                }
            }
        }catch (Exception exception){
            // Any failure from the device calls goes to MessagePresenter instead of propagating
            // out of the press handler.
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered against this view and removed by unregisterAllEvents in
        // onPause, so updates arrive only while the fragment is resumed.
        getEventsHelper().registerOnValueChangedListener(
                getView(),
                getDevice().settings(),
                new ObservableValue.OnValueChangedListener<Settings>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                        setPowerButtonState(getStateFromSettings(capturedValue));
                    }
                }
        );

        // Applies any already captured value at once, without waiting for the next change.
        ObservableValue.CapturedValue<Settings> capturedValue = getDevice().settings().captureValue();

        if(capturedValue.hasValue()){
            setPowerButtonState(getStateFromSettings(capturedValue));
        }
    }

    private boolean getStateFromSettings(ObservableValue.CapturedValue<Settings> capturedValue){
        // Returns off when no value is captured.
        return capturedValue.hasValue() && capturedValue.getValue().getIsOn();
    }

    @Override
    public void onPause() {
        super.onPause();
        getEventsHelper().unregisterAllEvents(getView());
    }
}
