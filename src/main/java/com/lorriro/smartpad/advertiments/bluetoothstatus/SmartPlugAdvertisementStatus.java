/*
 * Adds a temperature reading and a remote flag to the inherited mode and power state.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartPlugAdvertisementStatus extends SmartPlugBaseAdvertisementStatus {

    private final static String TEMPERATURE = "Temperature";
    private boolean mRemote;
    private CapturedValue<Float> mTemperature = new CapturedValue<>(TEMPERATURE);

    /**
     * Overrides without calling super, so the base class's power value and the remote flag both
     * survive a reset.
     */
    @Override
    protected void resetAllValues() {
        mTemperature = new CapturedValue<>(TEMPERATURE);
    }

    public void setTemperature(float temperature) {
        mTemperature = new CapturedValue<>(TEMPERATURE, temperature);
    }

    public CapturedValue<Float> getTemperature() {
        return mTemperature;
    }

    public void setRemote(boolean remote) {
        mRemote = remote;
    }

    public boolean isRemote() {
        return mRemote;
    }
}
