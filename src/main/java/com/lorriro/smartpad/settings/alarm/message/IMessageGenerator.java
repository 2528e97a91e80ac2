/*
 * Turns an alarm and a measured value into an alert message.
 */
package com.lorriro.smartpad.settings.alarm.message;

import com.lorriro.smartpad.settings.alarm.builder.Alarm;

public interface IMessageGenerator<T> {
    public AlertMessage createMessage(Alarm alarm, T value);
}
