/*
 * Cooldown policy queried via isCooldown and updated by two assumption callbacks.
 */
package com.lorriro.smartpad.settings.alarm.coldown;

public interface ICooldown {

    public boolean isCooldown();

    public void metAssumption();

    public void notMetAssumption();
}
