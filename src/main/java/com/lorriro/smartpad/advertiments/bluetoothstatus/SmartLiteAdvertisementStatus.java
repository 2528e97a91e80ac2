/*
 * Holds a light's Settings, built from raw manufacturer data, and a mode byte. Power and version
 * changes derive a new Settings from the current one instead of editing it in place.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import com.lorriro.smartpad.devices.smartlite.Settings;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartLiteAdvertisementStatus extends AdvertisementStatus {

    static final String SETTINGS_NAME = "Settings";
    static final String MODE = "Mode";
    CapturedValue<Settings> mSettings = new CapturedValue<>(SETTINGS_NAME);
    CapturedValue<Byte> mMode = new CapturedValue<>(MODE);

    public CapturedValue<Settings> getSettings() {
        return mSettings;
    }

    public void setSettings(byte[] manufacturerData) {
        this.mSettings = new CapturedValue<>(SETTINGS_NAME, new Settings(manufacturerData));

    }

    public CapturedValue<Byte> getMode() {
        return mMode;
    }

    public void setPowerOn(boolean powerOn) {
        // Starts from the current captured Settings, applies turnOn or turnOff, and wraps the
        // result in a fresh CapturedValue.
        this.mSettings = new CapturedValue<>(SETTINGS_NAME, powerOn ? mSettings.getValue().turnOn() : mSettings.getValue().turnOff());
    }

    @Override
    public String toString() {
        return "SmartLiteAdvertisementStatus{" +
                "Settings=" + mSettings +
                '}';
    }

    @Override
    protected void resetAllValues() {
        // Clears only the settings; the mode captured through setMode survives resetState.
        mSettings = new CapturedValue<>(SETTINGS_NAME);
    }

    public void setSecondVersion(boolean secondVersion) {
        // Does nothing until some settings have been captured, for example right after a reset.
        if (mSettings.hasValue())
            mSettings = new CapturedValue<>(SETTINGS_NAME, mSettings.getValue().setSecondVersion(secondVersion));
    }

    public void setMode(byte mode) {
        mMode = new CapturedValue<>(MODE, mode);
    }
}
