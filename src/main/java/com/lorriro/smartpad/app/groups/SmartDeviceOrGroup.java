/*
 * Wraps either a single device or a group of the same device type so callers can handle both the
 * same way. The factory methods fill exactly one of the two fields, and setIsAble goes to the lone
 * device or to every member of the group.
 */
package com.lorriro.smartpad.app.groups;

import com.lorriro.smartpad.devices.SmartDevice;

import pl.zalbeno.utils.Check;

public class SmartDeviceOrGroup<T extends SmartDevice> {
    private final T mDevice;
    private final SmartDeviceGroup<T> mGroup;

    /**
     * Private so that only the two factories create instances, and each of them leaves one side
     * null.
     */
    private SmartDeviceOrGroup(T device, SmartDeviceGroup<T> group) {
        if ((device == null) && (group == null)) {
            throw new IllegalArgumentException("At least device or group must be specified.");
        }
        mDevice = device;
        mGroup = group;
    }

    public static <T extends SmartDevice> SmartDeviceOrGroup<T> fromDevice(T device) {
        Check.Argument.isNotNull(device, "device");
        return new SmartDeviceOrGroup<T>(device, null);
    }

    public static <T extends SmartDevice> SmartDeviceOrGroup<T> fromGroup(SmartDeviceGroup<T> group) {
        Check.Argument.isNotNull(group, "group");
        return new SmartDeviceOrGroup<T>(null, group);
    }

    public T getDevice() {
        return mDevice;
    }

    public SmartDeviceGroup<T> getGroup() {
        return mGroup;
    }

    /**
     * The target is chosen by whether a group is present; when the group is null, the fromDevice
     * factory has guaranteed a non-null device.
     */
    public void setIsAble(boolean boolTheUseAble) {
        if (mGroup == null) {
            mDevice.setIsAble(boolTheUseAble);
        } else {
            for (T device : mGroup.getDevices()) {
                device.setIsAble(boolTheUseAble);
            }
        }
    }
}
