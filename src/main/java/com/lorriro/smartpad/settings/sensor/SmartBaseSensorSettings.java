/*
 * Settings for a sensor device whose type the caller supplies; all behaviour comes from
 * BaseSmartDeviceSettings, which receives the type and persister unchanged.
 */
package com.lorriro.smartpad.settings.sensor;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.BaseSmartDeviceSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;

public class SmartBaseSensorSettings extends BaseSmartDeviceSettings implements ISmartBaseSensorSettings {

	public SmartBaseSensorSettings(SmartDeviceType smartDeviceType, ISettingsPersister settingsPersister) {
		super(smartDeviceType, settingsPersister);
	}
}
