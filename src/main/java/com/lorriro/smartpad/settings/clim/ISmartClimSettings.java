/*
 * Settings contract for climate devices, adding nothing to the shared device contract.
 */
package com.lorriro.smartpad.settings.clim;

import com.lorriro.smartpad.settings.ISmartDeviceSettings;

public interface ISmartClimSettings extends ISmartDeviceSettings {
}
