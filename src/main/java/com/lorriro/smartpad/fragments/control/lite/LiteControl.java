/*
 * Declares the operations a lite control screen can call: temperature, brightness, colour, on/off,
 * colour sequences, transitions, music settings as JSON and a settings refresh.
 */
package com.lorriro.smartpad.fragments.control.lite;

public interface LiteControl {

    public void temperatureChange(int progress);
    public void brightnessChanged(int progress);
    public void setColor(int color);
    public boolean isTccSupported();
    public void turnOnOff();
    public void setColorSequence(int value);
    public void getSettingsForUpdate();
    public String getMusicSettingsJson();
    public void setMusicSettingsJson(String json);
    public void setSequences(int[] queue);
    public void setTransition(int transition, int temperatureOrColor);
}
