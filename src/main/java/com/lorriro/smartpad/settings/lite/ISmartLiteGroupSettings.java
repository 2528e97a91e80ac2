/*
 * Group-level light settings adding a wake-up time and a timer to the group contract.
 */
package com.lorriro.smartpad.settings.lite;

import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.settings.ISmartGroupSettings;

import pl.zalbeno.utils.HourMinute;

public interface ISmartLiteGroupSettings extends ISmartGroupSettings {

	HourMinute getWakeUp();

	void setWakeUp(HourMinute wakeUp);

	Timer getTimer();

	void setTimer(Timer timer);
}
