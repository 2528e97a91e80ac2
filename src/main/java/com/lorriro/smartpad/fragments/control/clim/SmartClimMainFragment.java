/*
 * Top-level SmartClim screen that swaps between two child fragments, a history view and a settings
 * view, in the container supplied by the base class. mChildFragmentIdx holds which one is shown.
 * Menu selections and device update events change it and call showChildFragment, which builds a
 * new child for the device address. The history view is the starting child.
 */
package com.lorriro.smartpad.fragments.control.clim;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Version;

public class SmartClimMainFragment extends SmartDeviceMainFragment<SmartClim>
{
    private static final String TAG               = Debug.getClassTag(SmartClimMainFragment.class);
    private static final int    CHILD_FRAGMENT_HISTORY  = 0;
    private static final int    CHILD_FRAGMENT_SETTINGS = 1;

    /**
     * Holds CHILD_FRAGMENT_HISTORY or CHILD_FRAGMENT_SETTINGS; every assignment uses one of these,
     * so showChildFragment always matches a case.
     */
    private int mChildFragmentIdx = 0;

    public SmartClimMainFragment()
    {
        // Without this, Android would not call onCreateOptionsMenu and the history/settings menu
        // would never appear.
        setHasOptionsMenu(true);
    }

    public static SmartClimMainFragment newInstance(String address)
    {
        // A null address is rejected here, before any fragment is created.
        if(address == null)
            throw new IllegalArgumentException("address is missing.");

        SmartClimMainFragment f = new SmartClimMainFragment();

        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    protected void onDeviceUpdate()
    {
        // Moves to settings, which holds the firmware panel, unless settings is already shown, so
        // the child is not recreated needlessly.
        if(mChildFragmentIdx != CHILD_FRAGMENT_SETTINGS)
        {
            mChildFragmentIdx = CHILD_FRAGMENT_SETTINGS;
            showChildFragment();
        }
    }

    @Override
    protected FirmwareType getFirmwareType(Version currentVersion, byte[] binary)
    {
        return FirmwareType.SMART_CLIM;
    }

    @Override
    protected void onCreateDeviceView(SmartClim device, View view)
    {
        Log.d(TAG, "onCreateDeviceView");

        showChildFragment();
    }

    @Override
    protected int getMaxDeviceNameLength()
    {
        return 18;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.smart_clim_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu)
    {
        // Starting from the current index means an unrelated menu item leaves it unchanged and is
        // passed to super, as is choosing the child that is already shown.
        int itemIdx = mChildFragmentIdx;
        boolean consumed;

        switch (menu.getItemId())
        {
            case R.id.smart_clim_menu_history: itemIdx = CHILD_FRAGMENT_HISTORY; break;
            case R.id.smart_clim_menu_settings: itemIdx = CHILD_FRAGMENT_SETTINGS; break;
        }

        if (mChildFragmentIdx != itemIdx)
        {
            mChildFragmentIdx = itemIdx;
            showChildFragment();
            consumed = true;
        }
        else
            consumed = super.onOptionsItemSelected(menu);

        return consumed;
    }

    private void showChildFragment()
    {
        Fragment fragment = null;

        switch(mChildFragmentIdx)
        {
            case CHILD_FRAGMENT_HISTORY:
                fragment = ControlFragment.newInstance(getAddress());
                break;
            case CHILD_FRAGMENT_SETTINGS:
                fragment = SettingsFragment.newInstance(getAddress());
                break;
        }

        // replace discards the previous child, so switching back creates a new instance rather
        // than restoring the old one.
        getChildFragmentManager()
            .beginTransaction()
                .replace(getFragmentContainerId(), fragment)
            .commit();
    }
}
