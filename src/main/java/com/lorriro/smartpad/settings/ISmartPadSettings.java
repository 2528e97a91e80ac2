/*
 * App-wide settings: an int temperature unit, the safe update mode flag, and a map of known device
 * keys to their types that grows one device at a time.
 */
package com.lorriro.smartpad.settings;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.Map;

public interface ISmartPadSettings {
    int getTemperatureUnit();

    void setTemperatureUnit(int temperatureUnit);

    boolean isSafeUpdateMode();

    void setSafeUpdateMode(boolean safeUpdateMode);

    Map<String, SmartDeviceType> getKnownDevices();

    void saveKnownDevice(SmartDevice device);
}
