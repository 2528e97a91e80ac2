/*
 * Group-main fragment for SmartLite groups, created through newInstance, which rejects a null
 * group id and stores it in the fragment arguments.
 */
package com.lorriro.smartpad.wear.fragment.device;

import android.app.Fragment;

import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.SmartLite;

public class SmartLiteGroupMainFragment extends SmartDeviceGroupMainWearFragment<SmartLite, SmartLiteGroup> {

    public static Fragment newInstance(final String groupId) {

        if (groupId == null)
            throw new IllegalArgumentException("groupId is missing.");

        SmartLiteGroupMainFragment ret = new SmartLiteGroupMainFragment();

        ret.setArguments(ret.createBundle(groupId));

        return ret;
    }

}
