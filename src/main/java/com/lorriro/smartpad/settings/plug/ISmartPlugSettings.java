/*
 * Settings contract for plug devices, adding nothing to the shared device contract.
 */
package com.lorriro.smartpad.settings.plug;

import com.lorriro.smartpad.settings.ISmartDeviceSettings;

public interface ISmartPlugSettings extends ISmartDeviceSettings {
}
