/*
 * Holds registered alarms in a list without duplicates, and exposes a separate list of devices or
 * groups.
 */
package com.lorriro.smartpad.settings.alarm;

import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmStorage {
    List<SmartDeviceOrGroup<?>> mList = new ArrayList<>();
    final List<Alarm> mListOfAlarms = new ArrayList<>();

    public AlarmStorage() {
    }

    /**
     * Returns the live list, not a copy, and without the lock used for alarms.
     */
    public List<SmartDeviceOrGroup<?>> getItems() {
        return mList;
    }

    public void addAlarm(Alarm alarm) {
        synchronized (mListOfAlarms) {
            // contains uses equals, so an alarm equal to one already stored is dropped; add and
            // remove share the list's own lock.
            if (!mListOfAlarms.contains(alarm)) {
                mListOfAlarms.add(alarm);
            }
        }
    }

    public void removeAlarm(Alarm alarm) {
        synchronized (mListOfAlarms) {
            mListOfAlarms.remove(alarm);
        }
    }
}
