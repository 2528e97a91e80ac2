/*
 * Creates the listener for a plug's on/off alarm. Its registration subscribes to no source, and
 * unregistering uses only the inherited events-helper cleanup. Any code other than ON_OFF throws
 * RuntimeException.
 */
package com.lorriro.smartpad.settings.alarm.value;

import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;

import static com.lorriro.smartpad.settings.alarm.type.AlarmType.ON_OFF;

public class SmartPlugValueListenerFactory {

    public static IValueListener createListener(Alarm alarm, int type) {
        switch (type) {
            case ON_OFF:
                return new IValueListener<SmartPlug, Boolean>(alarm) {
                    @Override
                    public void registerListener(SmartPadAlarmManager alarmManager) {
                    }
                };
            default:
                throw new RuntimeException("SmartPlug not support this type of alarm." +
                        "Alarm type " + type);
        }
    }
}
