/*
 * Lets a holder of device Settings push them into a child control fragment.
 */
package com.lorriro.smartpad.fragments.control.lite;

import com.lorriro.smartpad.devices.smartlite.Settings;

public interface UpdateChildFragment {
    void onFragmentUpdate(Settings settings);
}
