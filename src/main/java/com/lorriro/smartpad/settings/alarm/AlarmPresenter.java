/*
 * Passes each triggered alarm and its message to a LogAlarmPresent fixed at construction, which
 * decides how the alarm is shown.
 */
package com.lorriro.smartpad.settings.alarm;

import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.message.AlertMessage;
import com.lorriro.smartpad.settings.alarm.presenter.IAlarmPresent;
import com.lorriro.smartpad.settings.alarm.presenter.LogAlarmPresent;

public class AlarmPresenter {
    IAlarmPresent mAlarmPresent;

    public AlarmPresenter() {
        mAlarmPresent = new LogAlarmPresent();
    }

    public void showAlarm(Alarm alarm, AlertMessage alertMessage) {

        mAlarmPresent.showAlarm(alarm,alertMessage);
    }

}
