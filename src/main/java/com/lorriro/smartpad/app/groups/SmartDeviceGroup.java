/*
 * Holds a named list of devices of one type, addressed by an id, and turns calls on the group into
 * calls on each member in list order. The list starts with one device and grows through addDevice.
 * Aggregate readings pick one member's value: state returns as soon as a member is connected and
 * otherwise takes the highest state number, while RSSI takes the first member that has a captured
 * value.
 */
package com.lorriro.smartpad.app.groups;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;
import pl.zalbeno.utils.Check;

public abstract class SmartDeviceGroup<T extends SmartDevice> {
    /**
     * Shared placeholder returned by rssi() when no member has a captured reading; being static,
     * every group of every subtype returns this same instance.
     */
    private static CapturedValue<Integer> RSSI_MISSING = new CapturedValue<Integer>("rssi");

    private final String mId;
    private String mName;
    private final List<T> mDevices;

    public SmartDeviceGroup(String id, String name, T firstDevice) {
        Check.Argument.isNotNull(id, "id");
        Check.Argument.isNotNull(name, "name");
        Check.Argument.isNotNull(firstDevice, "device");

        mId = id;
        mName = name;
        mDevices = new ArrayList<>();
        mDevices.add(firstDevice);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        Check.Argument.isNotNull(name, "name");

        mName = name;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the group's
     * membership.
     */
    public List<T> getDevices() {
        return mDevices;
    }

    @Override
    public String toString() {
        return mName;
    }

    public abstract SmartDeviceType getDeviceType();

    public void addDevice(T device) {
        Check.Argument.isNotNull(device, "device");
        mDevices.add(device);
    }

    public int getState() {
        int result = 0;
        for (T device : mDevices) {
            int state = device.getState();
            // a connected device decides the state of the whole group
            if (state == BluetoothLeDevice.STATE_CONNECTED) {
                return state;
            }
            // Without a connected member, the highest state number wins, so members in states 1
            // and 2 give 2; states at or below 0 leave the result at 0.
            result = Math.max(result, state);
        }
        return result;
    }

    public void connect() {
        for (T device : mDevices) {
            device.connect();
        }
    }

    public void disconnect() {
        for (T device : mDevices) {
            device.disconnect();
        }
    }

    public CapturedValue<Integer> rssi() {
        for (T device : mDevices) {
            // A fresh snapshot is captured on each call, and the first member in list order with a
            // value wins, so later members' readings are ignored.
            CapturedValue<Integer> rssiValue = device.rssi().captureValue();
            if (rssiValue.hasValue()) {
                return rssiValue;
            }
        }
        return RSSI_MISSING;
    }
}
