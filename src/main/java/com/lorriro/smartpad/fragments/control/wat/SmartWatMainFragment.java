/*
 * Hosts one of three child screens (control, history or settings) for a single SmartWat device and
 * decides which firmware image a device needs. The shown child is chosen by mChildFragmentIdx.
 * Menu selections and device updates change that index and call showChildFragment, which swaps in
 * a freshly built child for the device address. getFirmwareType reads a four-character user tag
 * from the firmware header. It then picks a device-specific firmware pair and resolves one member
 * of it through getFirmwareForAB.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceMainFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

public class SmartWatMainFragment
       extends SmartDeviceMainFragment<SmartWat> {
    private static final String TAG = SmartWatMainFragment.class.getSimpleName();

    private static final String FIRMWARE_TYPE_A_USER = "AAAA";
    private static final String FIRMWARE_TYPE_B_USER = "BBBB";

    /**
     * Indices into the child screens. The field below starts at 0, so the control screen is the
     * first one shown.
     */
    private static final int CHILD_FRAGMENT_CONTROL = 0;
    private static final int CHILD_FRAGMENT_HISTORY = 1;
    private static final int CHILD_FRAGMENT_SETTINGS = 2;

    /**
     * Index of the currently shown child. It is compared before each switch so that an unchanged
     * selection does not rebuild the child.
     */
    private int mChildFragmentIdx;

    public SmartWatMainFragment() {
        // Without this flag the framework never calls onCreateOptionsMenu, and the
        // control/history/settings menu would not appear.
        setHasOptionsMenu(true);
    }

    public static SmartWatMainFragment newInstance(String address) {
        if (address == null)
            throw new IllegalArgumentException("address is missing.");

        SmartWatMainFragment f = new SmartWatMainFragment();

        // Supply the device address as an argument.
        Bundle args = f.createBundle(address);
        f.setArguments(args);

        return f;
    }

    @Override
    protected void onDeviceUpdate() {
        // Every device update forces the settings screen, but it is rebuilt only when another
        // child is showing.
        int childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
        if (mChildFragmentIdx != childFragmentIdx) {
            mChildFragmentIdx = childFragmentIdx;
            showChildFragment();
        }
    }

    @Override
    protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader) {
        Check.Argument.isNotNull(existingVersion, "existingVersion");
        Check.Argument.isNotNull(firmwareHeader, "firmwareHeader");

        FirmwareType requiredType;

        // The user tag occupies bytes 4 to 7, so shorter headers give null instead of indexing
        // past the array.
        if (firmwareHeader.length < 8) {
            requiredType = null;
        }
        else {
            // Decodes bytes 4 through 7 with the platform default charset. For example, a header
            // whose bytes 4 to 7 spell "BBBB" on a SMART_WAT device resolves to SMART_WAT_A.
            String firmwareUser = new String(firmwareHeader, 4, 4);
            getDevice();
            switch (getDevice().getType()) {
                case SMART_LITE:
                    // A Lite device needs its model number as well as the user tag, so it goes
                    // through the model switch below.
                    requiredType = getFirmwareForBBL((SmartLite)(Object)getDevice(), firmwareUser);
                    break;

                case SMART_DOOR:
                    requiredType =
                            getFirmwareForAB(firmwareUser, FirmwareType.SMART_DOOR_A, FirmwareType.SMART_DOOR_B);
                    break;

                case SMART_MOTION:
                    requiredType =
                            getFirmwareForAB(firmwareUser, FirmwareType.SMART_MOTION_A, FirmwareType.SMART_MOTION_B);
                    break;

                case SMART_WAT:
                    requiredType =
                            getFirmwareForAB(firmwareUser, FirmwareType.SMART_WAT_A, FirmwareType.SMART_WAT_B);
                    break;

                default:
                    throw new UnsupportedOperationException(String.format("Unsupported device: %d.", getDevice().getType()));
            }
        }

        return requiredType;
    }

    private FirmwareType getFirmwareForBBL(SmartLite device, String firmwareUser) {
        FirmwareType requiredType;

        // Each supported model number maps to its own A/B firmware pair. Any number without a case
        // throws, so adding a model needs a new case here.
        switch (device.getModel()) {
            case 0:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_A, FirmwareType.SMART_LITE_B);
                break;

            case 1:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_014_A, FirmwareType.SMART_LITE_014_B);
                break;

            case 2:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_134_A, FirmwareType.SMART_LITE_134_B);
                break;

            case 3:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_LCSC_A, FirmwareType.SMART_LITE_LCSC_B);
                break;

            case 5:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR07_A, FirmwareType.SMART_LITE_BLR07_B);
                break;

            case 6:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR09_A, FirmwareType.SMART_LITE_BLR09_B);
                break;

            case 7:
                requiredType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR11_A, FirmwareType.SMART_LITE_BLR11_B);
                break;

            default:
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", device.getModel()));
        }

        return requiredType;
    }

    // User "AAAA" selects the B firmware, user "BBBB" selects the A firmware.
    private FirmwareType getFirmwareForAB(String firmwareUser,
                                          FirmwareType firmwareTypeA,
                                          FirmwareType firmwareTypeB) {
        FirmwareType requiredType;

        if (FIRMWARE_TYPE_A_USER.equals(firmwareUser))
            requiredType = firmwareTypeB;
        else if (FIRMWARE_TYPE_B_USER.equals(firmwareUser))
            requiredType = firmwareTypeA;
        else
            throw new UnsupportedOperationException(String.format("Unsupported firmware user: %s.", firmwareUser));

        return requiredType;
    }

    @Override
    protected void onCreateDeviceView(SmartWat device, View deviceView) {
        // The base class builds the device view first, so the fragment container exists before a
        // child is placed into it.
        super.onCreateDeviceView(device, deviceView);

        Log.d(TAG, "onCreateDeviceView");

        // Shows the child for the current index, which is control on a freshly created fragment.
        showChildFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before calling super, so this menu's items come ahead of any the base class
        // adds.
        inflater.inflate(R.menu.smart_wat_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts from the current index, so an unrecognised item leaves it unchanged and falls
        // through to super below.
        int childFragmentIdx = mChildFragmentIdx;
        switch (item.getItemId()) {
            case R.id.smart_wat_menu_control:
                childFragmentIdx = CHILD_FRAGMENT_CONTROL;
                break;

            case R.id.smart_wat_menu_history:
                childFragmentIdx = CHILD_FRAGMENT_HISTORY;
                break;

            case R.id.smart_wat_menu_settings:
                childFragmentIdx = CHILD_FRAGMENT_SETTINGS;
                break;
        }

        boolean handled;
        // Re-selecting the screen already shown is not consumed here. It is passed to the base
        // class instead.
        if (mChildFragmentIdx != childFragmentIdx) {
            mChildFragmentIdx = childFragmentIdx;
            showChildFragment();

            handled = true;
        }
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void showChildFragment() {
        // Stays null only if the index is outside the three known values.
        Fragment childFragment = null;

        switch (mChildFragmentIdx) {
            case CHILD_FRAGMENT_CONTROL:
                childFragment = SmartWatControlFragment.newInstance(getAddress());
                break;

            case CHILD_FRAGMENT_HISTORY:
                childFragment = SmartWatHistoryFragment.newInstance(getAddress());
                break;

            case CHILD_FRAGMENT_SETTINGS:
                childFragment = SmartWatSettingsFragment.newInstance(getAddress());
                break;
        }

        // A new child instance replaces the old one on each switch, so any state in the previous
        // child is dropped.
        getChildFragmentManager().beginTransaction()
                                 .replace(getFragmentContainerId(), childFragment)
                                 .commit();
    }
}
