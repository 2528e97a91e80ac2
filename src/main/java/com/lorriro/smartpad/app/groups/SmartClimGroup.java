/*
 * Groups SmartClim devices under one id and name, inheriting the base group's collective connect,
 * disconnect, state and RSSI handling, and reports the SMART_CLIM type.
 */
package com.lorriro.smartpad.app.groups;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;

public class SmartClimGroup extends SmartDeviceGroup<SmartClim> {

    public SmartClimGroup(String mac, String name, SmartClim smartClim) {
        super(mac, name, smartClim);
    }

    @Override
    public SmartDeviceType getDeviceType() {
        return SmartDeviceType.SMART_CLIM;
    }
}
