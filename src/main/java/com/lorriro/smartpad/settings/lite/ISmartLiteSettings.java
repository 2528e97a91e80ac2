/*
 * Per-device light settings adding a wake-up time and a timer to the device contract.
 */
package com.lorriro.smartpad.settings.lite;

import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.settings.ISmartDeviceSettings;

import pl.zalbeno.utils.HourMinute;

public interface ISmartLiteSettings extends ISmartDeviceSettings {

	HourMinute getWakeUp();

	void setWakeUp(HourMinute wakeUp);

	Timer getTimer();

	void setTimer(Timer timer);
}
