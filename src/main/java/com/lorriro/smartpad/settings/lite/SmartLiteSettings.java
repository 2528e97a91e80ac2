/*
 * Single-device settings for light devices, typed as SMART_LITE, holding a wake-up time and a
 * timer beside the base device settings. The accessors only store and return references, with no
 * checks or copies.
 */
package com.lorriro.smartpad.settings.lite;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.settings.BaseSmartDeviceSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;

import pl.zalbeno.utils.HourMinute;

public class SmartLiteSettings extends BaseSmartDeviceSettings implements ISmartLiteSettings {
    /**
     * Null until set, so callers must handle a missing wake-up time or timer.
     */
    private HourMinute mWakeUp = null;
    private Timer mTimer = null;

    public SmartLiteSettings(ISettingsPersister settingsPersister) {
        super(SmartDeviceType.SMART_LITE, settingsPersister);
    }

    @Override
    public HourMinute getWakeUp() {
        return mWakeUp;
    }

    @Override
    public void setWakeUp(HourMinute wakeUp) {
        mWakeUp = wakeUp;
    }

    @Override
    public Timer getTimer() {
        return mTimer;
    }

    @Override
    public void setTimer(Timer timer) {
        mTimer = timer;
    }
}
