/*
 * Base for per-device advertisement state: a name, the linked device or group, and RSSI, with
 * subclasses adding their own readings. Every setter swaps in a new CapturedValue instead of
 * changing the held one, so a value a caller already fetched stays as it was.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;

public abstract class AdvertisementStatus {

    private static final int ACCEPT_TIME_BETWEEN_UPDATE = 2000;
    protected String mName;
    protected SmartDeviceOrGroup mSmartDevice;
    protected CapturedValue<Integer> mRSSI = new CapturedValue<>("RSSI");

    public void setName(String name) {
        mName = name;
    }

    public SmartDeviceOrGroup getBluetoothDevice() {
        return mSmartDevice;
    }

    public void setBluetoothDevice(SmartDeviceOrGroup bluetoothDevice) {
        mSmartDevice = bluetoothDevice;
    }

    public void setRSSI(int RSSI) {
        mRSSI = new CapturedValue<>("RSSI", RSSI);
    }

    public CapturedValue<Integer> getRSSI() {
        return mRSSI;
    }

    /**
     * Clears RSSI here and leaves the other readings to each subclass's resetAllValues; the name
     * and the device link are kept.
     */
    public void resetState() {
        mRSSI = new CapturedValue<>("RSSI");
        resetAllValues();
    }

    public String getName() {
        return mName;
    }

    public long getMinBetweenUpdated() {
        return ACCEPT_TIME_BETWEEN_UPDATE;
    }

    protected abstract void resetAllValues();
}
