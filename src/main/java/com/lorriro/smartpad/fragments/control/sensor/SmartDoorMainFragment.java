/*
 * Main screen for a door sensor: its history tab shows door open and close events, and it chooses
 * which firmware image to install. getFirmwareType reads the current image slot from the firmware
 * header and dispatches on the device type. For the SMART_LITE type it also dispatches on the
 * device model. getFirmwareForAB then returns the opposite slot's image.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import android.app.Fragment;

import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartsensor.SmartDoor;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

public class SmartDoorMainFragment extends SmartBaseSensorMainFragment<SmartDoor>
{
    /**
     * Compared exactly and case-sensitively against the four characters read from header bytes 4
     * to 7.
     */
    private static final String FIRMWARE_TYPE_A_USER = "AAAA";
    private static final String FIRMWARE_TYPE_B_USER = "BBBB";

    /**
     * A null address is rejected here, before any fragment is built.
     */
    public static SmartDoorMainFragment newInstance(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        SmartDoorMainFragment f = new SmartDoorMainFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }

    @Override
    protected Fragment createMotionHistoryFragment()
    {
        // The history child is built for the same device address.
        return SmartDoorOpenHistoryFragment.newInstance(getDevice().getAddress());
    }

    @Override
    protected void onDeviceUpdate() {
        super.onDeviceUpdate();
    }



    @Override
    protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader)
    {
        // Both arguments must be non-null, although existingVersion is not used beyond this check.
        Check.Argument.isNotNull(existingVersion, "existingVersion");
        Check.Argument.isNotNull(firmwareHeader, "firmwareHeader");

        FirmwareType firmwareType;
        // A header shorter than 8 bytes cannot hold the slot marker, so the result is null instead
        // of an exception.
        if (firmwareHeader.length < 8)
            firmwareType = null;
        else {
            // Bytes 4..7 of the header identify the firmware user (A or B slot)
            String firmwareUser = new String(firmwareHeader, 4, 4);

            // Example: a SMART_DOOR device whose header bytes 4 to 7 read AAAA gets SMART_DOOR_B;
            // with BBBB it gets SMART_DOOR_A.
            switch (getDevice().getType()) {
                case SMART_LITE:
                    // Casting through Object lets this compile, but it only succeeds at runtime if
                    // the device object really is a SmartLite; otherwise it throws
                    // ClassCastException.
                    firmwareType = getFirmwareForBBL((SmartLite) (Object) getDevice(), firmwareUser);
                    break;
                case SMART_DOOR:
                    firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_DOOR_A, FirmwareType.SMART_DOOR_B);
                    break;
                case SMART_MOTION:
                    firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_MOTION_A, FirmwareType.SMART_MOTION_B);
                    break;
                case SMART_WAT:
                    firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_WAT_A, FirmwareType.SMART_WAT_B);
                    break;
                default:
                    // Any device type not listed above throws instead of returning null.
                    throw new UnsupportedOperationException(String.format("Unsupported device: %s.", getDevice().getType()));
            }
        }

        return firmwareType;
    }

    /**
     * Picks the A/B image pair from the SmartLite model number; models 4 and any value above 7 or
     * below 0 throw. Example: model 2 with slot BBBB gives SMART_LITE_134_A.
     */
    private FirmwareType getFirmwareForBBL(SmartLite device, String firmwareUser) {
        FirmwareType firmwareType;
        switch (device.getModel()) {
            case 0:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_A, FirmwareType.SMART_LITE_B);
                break;
            case 1:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_014_A, FirmwareType.SMART_LITE_014_B);
                break;
            case 2:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_134_A, FirmwareType.SMART_LITE_134_B);
                break;
            case 3:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_LCSC_A, FirmwareType.SMART_LITE_LCSC_B);
                break;
            case 5:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR07_A, FirmwareType.SMART_LITE_BLR07_B);
                break;
            case 6:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR09_A, FirmwareType.SMART_LITE_BLR09_B);
                break;
            case 7:
                firmwareType = getFirmwareForAB(firmwareUser, FirmwareType.SMART_LITE_BLR11_A, FirmwareType.SMART_LITE_BLR11_B);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", device.getModel()));
        }
        return firmwareType;
    }

    private FirmwareType getFirmwareForAB(String firmwareUser, FirmwareType firmwareTypeA, FirmwareType firmwareTypeB) {
        FirmwareType firmwareType;
        // A device running the A image is updated with the B image and vice versa
        if (FIRMWARE_TYPE_A_USER.equals(firmwareUser)) {
            firmwareType = firmwareTypeB;
        } else if (FIRMWARE_TYPE_B_USER.equals(firmwareUser)) {
            firmwareType = firmwareTypeA;
        } else {
            // Any slot string other than exactly AAAA or BBBB throws, including the text of a
            // short or garbled header.
            throw new UnsupportedOperationException(String.format("Unsupported firmware user: %s.", firmwareUser));
        }
        return firmwareType;
    }
}
