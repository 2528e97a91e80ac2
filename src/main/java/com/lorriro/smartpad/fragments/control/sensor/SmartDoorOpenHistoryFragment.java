/*
 * Door variant of the sensor history screen, showing door icons for the motion and no-motion
 * states.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import com.lorriro.smartpad.R;

public class SmartDoorOpenHistoryFragment extends SensorMotionHistoryFragment {

    public static SmartDoorOpenHistoryFragment newInstance(String address) {
        SmartDoorOpenHistoryFragment f = new SmartDoorOpenHistoryFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }

    /**
     * Shown for entries that record motion, here a door event.
     */
    @Override
    protected int getMotionIconRes() {
        return R.drawable.ico_door_on;
    }

    @Override
    protected int getNoMotionIconRes() {
        return R.drawable.ico_door_off;
    }
}
