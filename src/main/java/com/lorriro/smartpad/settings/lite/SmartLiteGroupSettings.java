/*
 * Group settings for light devices, typed as SMART_LITE, holding a wake-up time and a timer in
 * memory beside whatever the base group class keeps and persists. Both fields are plain references
 * that the setters replace and the getters return as they are.
 */
package com.lorriro.smartpad.settings.lite;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.settings.BaseSmartGroupSettings;
import com.lorriro.smartpad.settings.ISettingsPersister;

import pl.zalbeno.utils.HourMinute;

public class SmartLiteGroupSettings extends BaseSmartGroupSettings implements ISmartLiteGroupSettings {
    /**
     * Both start as null, so the getters return null until a setter runs; setting null clears them
     * again.
     */
    private HourMinute mWakeUp = null;
    private Timer mTimer = null;

    public SmartLiteGroupSettings(ISettingsPersister settingsPersister) {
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
