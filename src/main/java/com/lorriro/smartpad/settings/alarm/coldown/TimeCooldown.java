/*
 * Time cooldown that, after each met assumption, blocks until the delay has passed.
 */
package com.lorriro.smartpad.settings.alarm.coldown;

public class TimeCooldown implements ICooldown {
    /**
     * The value -1 keeps isCooldown true until the first metAssumption; with delay 5000 at time
     * 1000 it becomes 6000, and isCooldown turns true only once the clock exceeds 6000.
     */
    long mLastTime = -1;
    private final int mTimeColdown;

    protected TimeCooldown(int timeColdown) {
        mTimeColdown = timeColdown;
    }

    @Override
    public boolean isCooldown() {
        return mLastTime < System.currentTimeMillis();
    }

    @Override
    public void metAssumption() {
        mLastTime = System.currentTimeMillis() + mTimeColdown;
    }

    @Override
    public void notMetAssumption() {
        return;
    }
}
