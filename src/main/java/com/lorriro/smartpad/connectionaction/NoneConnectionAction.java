/*
 * No-op action: trigger does nothing, isActionValid rejects every device, and onConnected returns
 * true without acting.
 */
package com.lorriro.smartpad.connectionaction;

import android.content.Context;

import com.lorriro.smartpad.devices.SmartDevice;

public class NoneConnectionAction implements ConnectionAction<SmartDevice> {

    @Override
    public boolean onConnected() {
        return true;
    }

    @Override
    public boolean isActionValid(SmartDevice device) {
        return false;
    }

    @Override
    public void trigger(Context context) {

    }
}
