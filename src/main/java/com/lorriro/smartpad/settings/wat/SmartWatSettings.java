/*
 * Settings fixed to the SMART_WAT device type; it passes that type and the given persister to
 * BaseSmartDeviceSettings and adds nothing else.
 */
package com.lorriro.smartpad.settings.wat;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.BaseSmartDeviceSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;
import com.lorriro.smartpad.settings.ISmartDeviceSettings;

public class SmartWatSettings extends BaseSmartDeviceSettings implements ISmartDeviceSettings {
	public SmartWatSettings(ISettingsPersister settingsPersister) {
		super(SmartDeviceType.SMART_WAT, settingsPersister);
	}
}
