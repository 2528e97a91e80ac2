/*
 * Base for objects that feed one device's changing readings into a single Alarm. Subclasses choose
 * where to subscribe, while unregistering by default asks the alarm manager's events helper to
 * drop all events held for this instance.
 */
package com.lorriro.smartpad.settings.alarm.value;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;

public abstract class IValueListener<E extends SmartDevice, T> {
    protected final Alarm<E, T> alarm;

    public IValueListener(Alarm<E, T> alarm) {
        this.alarm = alarm;
    }

    public abstract void registerListener(SmartPadAlarmManager alarmManager);

    public void unRegisterListener(SmartPadAlarmManager alarmManager) {
        alarmManager.getEventsHelper().unregisterAllEvents(this);
    }
}
