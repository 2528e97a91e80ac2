/*
 * Integer codes for alarm kinds, switched on by the device listener factories.
 */
package com.lorriro.smartpad.settings.alarm.type;

public class AlarmType {
    public static final int HUMANITY = 0;
    public static final int TEMPERATURE = 1;
    public static final int ON_OFF = 2;
}
