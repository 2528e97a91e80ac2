/*
 * Plug device settings that fix the device type to SMART_PLUG and leave all behaviour and
 * persistence to the base class.
 */
package com.lorriro.smartpad.settings.plug;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.BaseSmartDeviceSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;

public class SmartPlugSettings extends BaseSmartDeviceSettings implements ISmartPlugSettings {
	public SmartPlugSettings(ISettingsPersister settingsPersister) {
		super(SmartDeviceType.SMART_PLUG, settingsPersister);
	}

}
