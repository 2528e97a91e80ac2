/*
 * Tracks a sensor's power state, its battery level and when it last switched on, tagged with the
 * device type fixed at construction.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import com.lorriro.smartpad.devices.SmartDeviceType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartSensorAdvertisementStatus extends AdvertisementStatus {

    private static final String POWER_NAME = "Power";
    private static final String BATTERY_LEVEL_NAME = "Battery level";
    private static final String TIME_POWER_ON = "Time powerLine on";
    private final SmartDeviceType mType;
    private CapturedValue<Boolean> mOnOff = new CapturedValue<>(POWER_NAME);
    private CapturedValue<Byte> mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME);
    /**
     * Holds text rather than a time value, because the stamp is stored already formatted.
     */
    private CapturedValue<String> mTimePowerOn = new CapturedValue<>(TIME_POWER_ON);

    public SmartSensorAdvertisementStatus(SmartDeviceType smartPlugAlert) {
        mType = smartPlugAlert;
    }

    /**
     * The switch-on time stamp is not cleared here, so it outlives resetState.
     */
    @Override
    protected void resetAllValues() {
        mOnOff = new CapturedValue<>(POWER_NAME);
        mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME);
    }

    public void setOnOFF(boolean onOFF) {
        mOnOff = new CapturedValue<>(POWER_NAME, onOFF);
        // Turning on stamps the current time in the default locale's date-time format. Turning off
        // keeps the previous stamp, so it always shows the last switch-on.
        if (onOFF) {
            mTimePowerOn = new CapturedValue<>(TIME_POWER_ON, SimpleDateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
        }
    }

    public CapturedValue<Boolean> getOnOff() {
        return mOnOff;
    }

    public CapturedValue<String> getTimePowerOn() {
        return mTimePowerOn;
    }

    public CapturedValue<Byte> getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(byte batteryLevel) {
        mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME, batteryLevel);

    }

    public SmartDeviceType getType() {
        return mType;
    }
}
