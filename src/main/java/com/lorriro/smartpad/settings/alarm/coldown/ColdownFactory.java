/*
 * Creates cooldown policies either directly or from SharedPreferences, where an int stored under a
 * given name selects immediate, time-based or change-based behaviour.
 */
package com.lorriro.smartpad.settings.alarm.coldown;

import android.content.SharedPreferences;

public class ColdownFactory {
    /**
     * These codes are the values persisted in preferences, so renumbering them would make
     * previously saved settings load as a different cooldown type or fail.
     */
    public static final int IMMEDIATELY_COOLDOWN = 0;
    public static final int TIME_COOLDOWN = 1;
    public static final int CHANGE_COOLDOWN = 2;

    public static ICooldown createImmediatelyCooldown(){
        return new ImmediatelyCooldown();
    }

    public static ICooldown createChangeCooldown(){
        return new ChangeCooldown();
    }

    public static ICooldown createTimeCooldown(int timeMilis){
        return new TimeCooldown(timeMilis);
    }

    /**
     * A missing type key reads as -1 and throws. The time cooldown reads the delay from name +
     * "_time", and a missing delay defaults to 0 ms.
     */
    public static ICooldown loadColdown(SharedPreferences sharedPreferences, String name){
        ICooldown alarmEquation;
        // SharedPreferences.getInt throws ClassCastException when the key holds a non-int value,
        // so the type must have been saved as an int.
        int alarmEquationType = sharedPreferences.getInt(name, -1);
        switch (alarmEquationType){
            case IMMEDIATELY_COOLDOWN:
                alarmEquation = ColdownFactory.createImmediatelyCooldown();
                break;
            case TIME_COOLDOWN:
                alarmEquation = createTimeCooldown(sharedPreferences.getInt(name + "_time", 0));
                break;
            case CHANGE_COOLDOWN:
                alarmEquation = createChangeCooldown();
                break;
            default:
                throw new RuntimeException("Not supported cooldown type."
                        + "Type " + alarmEquationType);
        }
        return alarmEquation;
    }
}
