/*
 * Reports a cooldown flag that mirrors the last assumption callback: false initially and after
 * notMetAssumption, true after metAssumption.
 */
package com.lorriro.smartpad.settings.alarm.coldown;

public class ChangeCooldown implements ICooldown {
    private boolean mIsColdown;
    @Override
    public boolean isCooldown() {
        return mIsColdown;
    }

    @Override
    public void metAssumption() {
        mIsColdown = true;
    }

    @Override
    public void notMetAssumption() {
        mIsColdown = false;
    }
}
