/*
 * Presents a triggered alarm together with its generated message.
 */
package com.lorriro.smartpad.settings.alarm.presenter;

import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.message.AlertMessage;

public interface IAlarmPresent {
    public void showAlarm(Alarm alarm, AlertMessage alertMessage);
}
