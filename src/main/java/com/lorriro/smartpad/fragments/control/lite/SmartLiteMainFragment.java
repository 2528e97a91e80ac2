/*
 * Hosts a SmartLite device screen as one of three child fragments (control, settings, control
 * mode), chosen from the options menu and tracked by mChildFragmentIdx. It also picks the firmware
 * image for an update. showChildFragment is the single place that builds and places a child; menu
 * selections and device updates only change the index and call it. Second-version devices map to
 * firmware by model alone, while first-version ones read the running A/B slot from the firmware
 * data and get the other slot's image. The fragment also acts as the LiteControlMode parent for
 * the control-mode child.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

/**
 * Handles view represents SmartLite device.
 */
public class SmartLiteMainFragment extends SmartDeviceMainFragment<SmartLite> implements LiteControlMode
{
    private static final String TAG = Debug.getClassTag(SmartLiteMainFragment.class);
    private static final int CHILD_FRAGMENT_CONTROL = 0;
    private static final int CHILD_FRAGMENT_SETTINGS = 1;
    private static final int CHILD_FRAGMENT_CONTROL_MODE = 2;

    /**
     * Index of the child being shown; it starts on control, so onCreateDeviceView first shows the
     * control screen.
     */
    private int mChildFragmentIdx = CHILD_FRAGMENT_CONTROL;

    public SmartLiteMainFragment()
    {
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public static SmartLiteMainFragment newInstance(@NonNull String deviceAddress)
    {
        if(deviceAddress == null)
        {
            throw new IllegalArgumentException("address is missing.");
        }

        SmartLiteMainFragment instance = new SmartLiteMainFragment();
        Bundle arguments = instance.createBundle(deviceAddress);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    protected void onDeviceUpdate()
    {
        // Switches to settings only if it is not already there, so repeated calls don't rebuild
        // the settings child.
        if(mChildFragmentIdx != CHILD_FRAGMENT_SETTINGS)
        {
            mChildFragmentIdx = CHILD_FRAGMENT_SETTINGS;
            showChildFragment();
        }
    }

    @Override
    protected FirmwareType getFirmwareType(
            @NonNull Version existingVersion,
            @Nullable byte[] firmwareData)
    {
        FirmwareType result;

        // Second-version devices accept only the SMART_LITE type and choose firmware by model,
        // ignoring firmwareData.
        if(getDevice().isSecondVersion())
        {
            Check.Argument.isNotNull(existingVersion, "existingVersion");

            switch(getDevice().getType())
            {
                case SMART_LITE:
                {
                    result = getFirmwareForBBL(getDevice());
                    break;
                }
                default:
                    throw new UnsupportedOperationException(String.format("Unsupported device: %s.", getDevice().getType()));
            }
        }
        else
        {
            Check.Argument.isNotNull(existingVersion, "existingVersion");

            // First-version devices need at least 8 bytes, because bytes 4..7 name the running
            // slot. Missing or short data yields null rather than an exception.
            if(firmwareData == null || firmwareData.length < 8)
            {
                result = null;
            }
            else
            {
                // Four bytes starting at offset 4, decoded with the platform default charset;
                // plain ASCII letters such as AAAA come out as the same four characters.
                String firmwareUser = new String(firmwareData, 4, 4);

                switch(getDevice().getType())
                {
                    case SMART_LITE:
                    {
                        // Example: a model 1 SMART_LITE whose bytes 4..7 read AAAA gets
                        // SMART_LITE_014_B.
                        result = getFirmwareForBBL(getDevice(), firmwareUser);
                        break;
                    }
                    case SMART_DOOR:
                    {
                        result = getFirmwareForAB(
                                firmwareUser,
                                FirmwareType.SMART_DOOR_A,
                                FirmwareType.SMART_DOOR_B);
                        break;
                    }
                    case SMART_MOTION:
                    {
                        result = getFirmwareForAB(
                                firmwareUser,
                                FirmwareType.SMART_MOTION_A,
                                FirmwareType.SMART_MOTION_B);
                        break;
                    }
                    case SMART_WAT:
                    {
                        result = getFirmwareForAB(
                                firmwareUser,
                                FirmwareType.SMART_WAT_A,
                                FirmwareType.SMART_WAT_B);
                        break;
                    }
                    default:
                    {
                        throw new UnsupportedOperationException(String.format("Unsupported device: %s.", getDevice().getType()));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Second-version mapping, where model 4 is the only model accepted; any other model throws
     * UnsupportedOperationException.
     */
    private FirmwareType getFirmwareForBBL(@NonNull SmartLite device)
    {
        FirmwareType result;

        switch(device.getModel())
        {
            case 4:
            {
                result = FirmwareType.SMART_LITE_06_2A;
                break;
            }
            default:
            {
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", device.getModel()));
            }
        }

        return result;
    }

    private FirmwareType getFirmwareForBBL(
            @NonNull SmartLite device,
            @NonNull String firmwareUser)
    {
        FirmwareType result;

        // First-version mapping from model to an A/B pair. Model 4 has no case here and throws, as
        // do negative models and models above 7.
        switch(device.getModel())
        {
            case 0:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_A,
                        FirmwareType.SMART_LITE_B);
                break;
            }
            case 1:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_014_A,
                        FirmwareType.SMART_LITE_014_B);
                break;
            }
            case 2:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_134_A,
                        FirmwareType.SMART_LITE_134_B);
                break;
            }
            case 3:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_LCSC_A,
                        FirmwareType.SMART_LITE_LCSC_B);
                break;
            }
            case 5:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_BLR07_A,
                        FirmwareType.SMART_LITE_BLR07_B);
                break;
            }
            case 6:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_BLR09_A,
                        FirmwareType.SMART_LITE_BLR09_B);
                break;
            }
            case 7:
            {
                result = getFirmwareForAB(
                        firmwareUser,
                        FirmwareType.SMART_LITE_BLR11_A,
                        FirmwareType.SMART_LITE_BLR11_B);
                break;
            }
            default:
            {
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", device.getModel()));
            }
        }

        return result;
    }

    // The firmware currently running as user "AAAA" is updated with the B image and vice versa.
    private FirmwareType getFirmwareForAB(
            @NonNull String firmwareUser,
            @NonNull FirmwareType aType,
            @NonNull FirmwareType bType)
    {
        FirmwareType result;

        // Any other slot string throws rather than defaulting to either image.
        if("AAAA".equals(firmwareUser))
        {
            result = bType;
        }
        else if("BBBB".equals(firmwareUser))
        {
            result = aType;
        }
        else
        {
            throw new UnsupportedOperationException(String.format("Unsupported firmware user: %s.", firmwareUser));
        }

        return result;
    }

    @Override
    protected void onCreateDeviceView(@NonNull SmartLite device, @NonNull View rootView)
    {
        Log.d(TAG, "onCreateDeviceView");

        // Shows the child for the current index, which is control on first creation.
        showChildFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.smart_lite_menu, menu);
        // The control-mode item is removed on first-version devices, so only second-version
        // devices can reach CHILD_FRAGMENT_CONTROL_MODE from the menu.
        if(!getDevice().isSecondVersion())
            menu.removeItem(R.id.smart_lite_menu_control_mode);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        int newFragmentIdx = mChildFragmentIdx;

        // An unknown item id leaves the index unchanged, so the call falls through to the base
        // class below.
        switch(item.getItemId())
        {
            case R.id.smart_lite_menu_control:
            {
                newFragmentIdx = CHILD_FRAGMENT_CONTROL;
                break;
            }
            case R.id.smart_lite_menu_settings:
            {
                newFragmentIdx = CHILD_FRAGMENT_SETTINGS;
                break;
            }
            case R.id.smart_lite_menu_control_mode:
            {
                newFragmentIdx = CHILD_FRAGMENT_CONTROL_MODE;
                break;
            }

        }

        // Choosing the child already shown also goes to the base class instead of rebuilding the
        // child.
        if(mChildFragmentIdx != newFragmentIdx)
        {
            mChildFragmentIdx = newFragmentIdx;
            showChildFragment();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showChildFragment()
    {
        Fragment childFragment = null;
        // Settings goes into the scrolling container; control and control mode go into the
        // container without scrolling.
        boolean isScroolNeed = true;
        switch(mChildFragmentIdx)
        {
            case CHILD_FRAGMENT_CONTROL:
            {

                childFragment = SmartLiteControlFragment.newInstance(getAddress());
                isScroolNeed = false;
                break;
            }
            case CHILD_FRAGMENT_SETTINGS:
            {

                childFragment = SettingsFragment.newInstance(getAddress());
                break;
            }
            case CHILD_FRAGMENT_CONTROL_MODE: {
                childFragment = SmartLiteControlModeFragment.newInstance(getAddress());
                isScroolNeed = false;
            }
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Both containers are replaced in one transaction, and the unused one gets an empty
        // Fragment. Only one child is visible, and the previous child is removed from whichever
        // container held it.
        if(isScroolNeed) {
            transaction.replace(getFragmentContainerId(), childFragment);
            transaction.replace(R.id.smart_device_main_fragment_without_scrool_fragment_container, new Fragment());
        }
        else {
            transaction.replace(getFragmentContainerId(), new Fragment());
            transaction.replace(R.id.smart_device_main_fragment_without_scrool_fragment_container, childFragment);
        }
        transaction.commit();
    }

    @Override
    public void setManual(boolean manual) {

    }

    /**
     * Toggles power from the last captured on/off state and sends nothing when no settings are
     * captured; exceptions from the device calls are not caught here.
     */
    @Override
    public void turnOnOff() {
        if(getDevice().settings().captureValue().hasValue()) {
            if(getDevice().settings().captureValue().getValue().getIsOn())
                getDevice().turnOff();
            else
                getDevice().turnOn();
        }
    }

    @Override
    public Object getTimers() {
        return null;
    }

    @Override
    public void addTimer(Object timer) {

    }

    @Override
    public void removeTimer(int idx) {

    }
}
