/*
 * Climate device settings that fix the device type to SMART_CLIM and leave all behaviour and
 * persistence to the base class.
 */
package com.lorriro.smartpad.settings.clim;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.BaseSmartDeviceSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;

public class SmartClimSettings extends BaseSmartDeviceSettings implements ISmartClimSettings {
	public SmartClimSettings(ISettingsPersister settingsPersister) {
		super(SmartDeviceType.SMART_CLIM, settingsPersister);
	}

}
