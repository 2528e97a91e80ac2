/*
 * Extends the plug base with a power index and an instantaneous power reading, both floats, and
 * allows a shorter interval between updates than the base.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartWatAdvertisementStatus extends SmartPlugBaseAdvertisementStatus {

    private final static String POWER_INDEX = "Power index";
    private final static String INSTANT_POWER = "Instant powerLine";
    private CapturedValue<Float> mPowerIndex = new CapturedValue<>(POWER_INDEX);
    private CapturedValue<Float> mInstancePower = new CapturedValue<>(INSTANT_POWER);

    /**
     * Clears only the two power readings; the inherited power and mode are not reset, because
     * super is not called.
     */
    @Override
    protected void resetAllValues() {
        mPowerIndex = new CapturedValue<>(POWER_INDEX);
        mInstancePower = new CapturedValue<>(INSTANT_POWER);
    }

    public CapturedValue<Float> getPowerIndex() {
        return mPowerIndex;
    }

    public CapturedValue<Float> getInstancePower() {
        return mInstancePower;
    }

    @Override
    public long getMinBetweenUpdated() {
        return 500L;
    }

    public void setPowerIndex(float powerIndex) {
        mPowerIndex = new CapturedValue<>(POWER_INDEX, powerIndex);
    }

    public void setInstancePower(float instancePower) {
        mInstancePower = new CapturedValue<>(INSTANT_POWER, instancePower);
    }
}
