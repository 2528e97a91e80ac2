/*
 * Marker interface for sensor device settings, adding nothing to ISmartDeviceSettings.
 */
package com.lorriro.smartpad.settings.sensor;

import com.lorriro.smartpad.settings.ISmartDeviceSettings;

public interface ISmartBaseSensorSettings extends ISmartDeviceSettings {
}
