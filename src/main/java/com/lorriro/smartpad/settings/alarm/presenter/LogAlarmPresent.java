/*
 * Presents alarms by writing them to the info log.
 */
package com.lorriro.smartpad.settings.alarm.presenter;

import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.message.AlertMessage;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class LogAlarmPresent implements IAlarmPresent {

    private static final String TAG = Debug.getClassTag(LogAlarmPresent.class);
    @Override
    public void showAlarm(Alarm alarm, AlertMessage alertMessage) {
        // Concatenation prints a null title as null, as with messages from the shown generators,
        // which set only the text.
        Log.i(TAG, "ALARM " +alertMessage.getTitle()+ "-"  + alertMessage.getMessageText());
    }
}
