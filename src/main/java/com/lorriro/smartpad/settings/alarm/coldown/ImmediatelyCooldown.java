/*
 * Cooldown that never blocks: isCooldown always returns true and both assumption callbacks are
 * ignored.
 */
package com.lorriro.smartpad.settings.alarm.coldown;

public class ImmediatelyCooldown implements ICooldown {
    @Override
    public boolean isCooldown() {
        return  true;
    }

    @Override
    public void metAssumption() {

    }

    @Override
    public void notMetAssumption() {

    }
}
