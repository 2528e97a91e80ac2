/*
 * Presence-sensor variant of the motion history screen, supplying presence icons for the motion
 * and no-motion states; newInstance stores the device address in its arguments.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import com.lorriro.smartpad.R;

public class SmartPresentSensorMotionHistoryFragment extends SensorMotionHistoryFragment
{

    public static SmartPresentSensorMotionHistoryFragment newInstance(String address) {
        SmartPresentSensorMotionHistoryFragment f = new SmartPresentSensorMotionHistoryFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }

    @Override
    protected int getMotionIconRes() {
        // Icon drawn for history entries where presence was detected.
        return R.drawable.ico_presence_on;
    }

    @Override
    protected int getNoMotionIconRes() {
        return R.drawable.ico_presence_off;
    }
}
