/*
 * Base main screen for sensor devices that shows one child fragment at a time: either the
 * subclass's history fragment or the shared settings fragment. mChildFragmentIdx records which one
 * is current. showChildFragment rebuilds the child from that field whenever the view is created, a
 * menu item changes it, or a device update forces settings.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartsensor.BaseSmartSensor;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;

public abstract class SmartBaseSensorMainFragment<T extends BaseSmartSensor> extends SmartDeviceMainFragment<T> {
    private static final int CHILD_FRAGMENT_HISTORY = 0;
    private static final int CHILD_FRAGMENT_SETTINGS = 1;
    /**
     * Every new instance starts on the history child.
     */
    private int mChildFragmentIdx = CHILD_FRAGMENT_HISTORY;

    public SmartBaseSensorMainFragment() {
        // Set in the constructor so the menu callbacks below are invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.smart_base_sensor_menu, menu);
        // This class's sensor menu is inflated before the superclass adds its own items.
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    protected void onCreateDeviceView(T device, View v) {
        // Shows whichever child is current, so a recreated view restores the last selected tab.
        showChildFragment();
    }

    @Override
    protected int getMaxDeviceNameLength() {
        // Caps displayed device names at 18 characters for sensors.
        return 18;
    }

    @Override
    protected void onDeviceUpdate() {

        // Switches to settings only when not already there, so repeated device updates do not
        // rebuild the settings child.
        if (mChildFragmentIdx != CHILD_FRAGMENT_SETTINGS) {
            mChildFragmentIdx = CHILD_FRAGMENT_SETTINGS;
            showChildFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids keep the current index, so they fall through to the superclass.
        int childFragmentIdx = mChildFragmentIdx;

        switch (item.getItemId())
        {
            case R.id.smart_base_sensor_menu_history:
                childFragmentIdx = CHILD_FRAGMENT_HISTORY;
                break;
            case R.id.smart_base_sensor_menu_settings:
                childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
                break;
        }

        boolean handled;
        // Selecting the tab that is already shown is not treated as handled here and also goes to
        // the superclass.
        if (mChildFragmentIdx != childFragmentIdx) {
            mChildFragmentIdx = childFragmentIdx;
            showChildFragment();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates a fresh child instance on every call, so a child's state is not kept when switching
     * back and forth.
     */
    private void showChildFragment() {
        Fragment fragment = null;
        switch (mChildFragmentIdx) {
            case CHILD_FRAGMENT_HISTORY:
                fragment = createMotionHistoryFragment();
                break;
            case CHILD_FRAGMENT_SETTINGS:
                fragment = SettingsFragment.newInstance(getAddress());
                break;
        }
        getChildFragmentManager().beginTransaction().replace(getFragmentContainerId(), fragment).commit();
    }
    protected abstract Fragment createMotionHistoryFragment();
}
