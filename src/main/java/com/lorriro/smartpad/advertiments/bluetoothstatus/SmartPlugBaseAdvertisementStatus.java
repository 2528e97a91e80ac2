/*
 * Shared plug state: an operating mode byte and an on/off power value, each replaced by a new
 * CapturedValue on every set.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartPlugBaseAdvertisementStatus extends AdvertisementStatus {

    private final static String MODE = "Mode";
    private final static String POWER = "Power";
    private CapturedValue<Byte> mMode = new CapturedValue<>(MODE);
    private CapturedValue<Boolean> mOnOff = new CapturedValue<>(POWER);

    /**
     * Clears only power; the mode keeps its last value. SmartPlugAdvertisementStatus and
     * SmartWatAdvertisementStatus override this method without calling super.
     */
    @Override
    protected void resetAllValues() {
        mOnOff = new CapturedValue<>(POWER);
    }

    public void setOnOFF(boolean onOFF) {
        mOnOff = new CapturedValue<>(POWER, onOFF);
    }

    public CapturedValue<Boolean> getOnOff() {
        return mOnOff;
    }

    public CapturedValue<Byte> getMode() {
        return mMode;
    }

    public void setMode(byte mode) {
        mMode = new CapturedValue<>(MODE, mode);
    }
}
