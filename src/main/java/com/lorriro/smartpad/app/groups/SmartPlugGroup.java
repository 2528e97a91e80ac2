/*
 * Groups SmartPlug devices under one id and name, inheriting the base group's collective
 * behaviour, and reports the SMART_PLUG type.
 */
package com.lorriro.smartpad.app.groups;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;

public class SmartPlugGroup extends SmartDeviceGroup<SmartPlug> {

    public SmartPlugGroup(String id, String name, SmartPlug device) {
        super(id, name, device);
    }

    @Override
    public SmartDeviceType getDeviceType() {
        return SmartDeviceType.SMART_PLUG;
    }
}
