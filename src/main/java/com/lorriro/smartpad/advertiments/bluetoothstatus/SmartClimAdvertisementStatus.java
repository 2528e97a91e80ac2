/*
 * Carries the humidity, battery level, pressure and temperature read from one device's
 * advertisements. Each is a named CapturedValue that starts with only its name and is replaced
 * whole by every set.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public class SmartClimAdvertisementStatus extends AdvertisementStatus {

    static final String HUMIDITY_NAME = "Humidity";
    static final String TEMPERATURE_NAME = "Temperature";
    static final String PRESSURE_NAME = "Pressure";
    static final String BATTERY_LEVEL_NAME = "BatteryLevel";
    /**
     * Humidity and battery level are held as single bytes, pressure as an int and temperature as a
     * float.
     */
    CapturedValue<Byte> mHumidity = new CapturedValue<>(HUMIDITY_NAME);
    CapturedValue<Byte> mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME);
    CapturedValue<Integer> mPressure = new CapturedValue<>(PRESSURE_NAME);
    CapturedValue<Float> mTemperature = new CapturedValue<>(TEMPERATURE_NAME);


    @Override
    public String toString() {
        // The text lists the four readings and RSSI but leaves out the name and the device link.
        return "SmartClimAdvertisementStatus{" +
                "mHumidity=" + mHumidity +
                ", mBatteryLevel=" + mBatteryLevel +
                ", mPressure=" + mPressure +
                ", mTemperature=" + mTemperature +
                ", mRSSI=" + mRSSI +
                '}';
    }
    public CapturedValue<Byte> getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(byte batteryLevel) {
        mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME, batteryLevel);
    }

    public CapturedValue<Integer> getPressure() {
        return mPressure;
    }

    public void setPressure(int pressure) {
        mPressure = new CapturedValue<>(PRESSURE_NAME, pressure);
    }

    public CapturedValue<Float> getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        this.mTemperature = new CapturedValue<>(TEMPERATURE_NAME, temperature);
    }

    public CapturedValue<Byte> getHumidity() {
        return mHumidity;
    }

    /**
     * Unlike the other setters, this one takes a boxed Byte.
     */
    public void setHumidity(Byte humidity) {
        this.mHumidity = new CapturedValue<>(HUMIDITY_NAME, humidity);
    }

    @Override
    protected void resetAllValues() {
        // Puts all four readings back into their name-only form; RSSI is handled by resetState in
        // the base class.
        mHumidity = new CapturedValue<>(HUMIDITY_NAME);
        mBatteryLevel = new CapturedValue<>(BATTERY_LEVEL_NAME);
        mPressure = new CapturedValue<>(PRESSURE_NAME);
        mTemperature = new CapturedValue<>(TEMPERATURE_NAME);
    }
}
