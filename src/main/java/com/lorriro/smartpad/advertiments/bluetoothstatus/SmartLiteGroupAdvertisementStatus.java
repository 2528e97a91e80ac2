/*
 * Holds group state shaped like a single light's: a Settings decoded from manufacturer data plus a
 * mode byte, with each change producing a new CapturedValue.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import com.lorriro.smartpad.devices.smartlite.Settings;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartLiteGroupAdvertisementStatus extends AdvertisementStatus {

    static final String SETTINGS_NAME = "Settings";
    static final String MODE = "Mode";
    CapturedValue<Byte> mMode = new CapturedValue<>(MODE);

    CapturedValue<Settings> mSettings = new CapturedValue<>(SETTINGS_NAME);


    public CapturedValue<Settings> getSettings() {
        return mSettings;
    }

    public CapturedValue<Byte> getMode() {
        return mMode;
    }


    public void setSettings(byte[] manufacturerData) {
        this.mSettings = new CapturedValue<>(SETTINGS_NAME, new Settings(manufacturerData));

    }

    public void setPowerOn(boolean powerOn) {
        // Derives the new settings from the held ones through turnOn or turnOff.
        this.mSettings = new CapturedValue<>(SETTINGS_NAME, powerOn ? mSettings.getValue().turnOn() : mSettings.getValue().turnOff());
    }

    @Override
    public String toString() {
        // The label reads SmartLiteAdvertisementStatus, the same as the single-light class, so log
        // text alone does not show which kind printed it.
        return "SmartLiteAdvertisementStatus{" +
                "Settings=" + mSettings +
                '}';
    }

    public void setMode(byte mode) {
        mMode = new CapturedValue<>(MODE, mode);
    }

    public void setSecondVersion(boolean secondVersion) {
        // Skipped while no settings are held, so the version flag cannot be applied before the
        // first setSettings.
        if (mSettings.hasValue())
            mSettings = new CapturedValue<>(SETTINGS_NAME, mSettings.getValue().setSecondVersion(secondVersion));
    }

    @Override
    protected void resetAllValues() {
        // Leaves the mode untouched and returns only the settings to their name-only form.
        mSettings = new CapturedValue<>(SETTINGS_NAME);
    }
}
