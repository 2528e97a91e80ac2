/*
 * Chooses the firmware variant for an update from the firmware header. It reads a 4-character user
 * id from bytes 4 to 7 and branches on the device type, and for SmartLite also on the model
 * number, to find an A/B pair of firmware types. getFirmwareForAB then picks one member of that
 * pair from the user id. Updates run through UpdateTaskFirstEdition, the device is disconnected
 * after an update, and safe update mode is off.
 */
package com.lorriro.smartpad.fragments.control;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.firmaware.UpdateTask;
import com.lorriro.smartpad.firmaware.UpdateTaskFirstEdition;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

public class SmartABFirmwareFragment extends SmartDeviceFirmwareFragment<SmartDevice> {

    public static final String FIRMWARE_TYPE_A_USER = "AAAA";
    public static final String FIRMWARE_TYPE_B_USER = "BBBB";

    public static SmartABFirmwareFragment newInstance(String deviceAddress) {
        SmartABFirmwareFragment f = new SmartABFirmwareFragment();
        f.setArguments(f.createBundle(deviceAddress));
        return f;
    }

    /**
     * The OTA format flag is ignored; the result depends only on the version and the header.
     */
    public FirmwareType getFirmwareType(Version firmwareVersion, byte[] firmwareData, boolean isFirmwareOTADFormat) {
        return getFirmwareType(firmwareVersion, firmwareData);
    }

    @Override
    protected FirmwareType getFirmwareType(Version firmwareVersion, byte[] firmwareData) {
        Check.Argument.isNotNull(firmwareVersion, "existingVersion");
        Check.Argument.isNotNull(firmwareData, "firmwareHeader");

        // A header shorter than 8 bytes cannot hold the user id, so the method returns null
        // instead of throwing.
        if (firmwareData.length < 8)
            return null;

        // Decoded with the platform default charset; for example, header bytes 4 to 7 spelling
        // BBBB give userId "BBBB".
        String userId = new String(firmwareData, 4, 4);

        final FirmwareType finalFirmwareType;
        switch (getDevice().getType()) {
            case SMART_LITE:
                finalFirmwareType = getFirmwareForBBL((SmartLite) getDevice(), userId);
                break;
            case SMART_DOOR:
                finalFirmwareType = getFirmwareForAB(userId, FirmwareType.SMART_DOOR_A, FirmwareType.SMART_DOOR_B);
                break;
            case SMART_MOTION:
                finalFirmwareType = getFirmwareForAB(userId, FirmwareType.SMART_MOTION_A, FirmwareType.SMART_MOTION_B);
                break;
            case SMART_WAT:
                finalFirmwareType = getFirmwareForAB(userId, FirmwareType.SMART_WAT_A, FirmwareType.SMART_WAT_B);
                break;
            default:
                // Any device type not listed above throws, so a new device type needs a case here.
                throw new UnsupportedOperationException(String.format("Unsupported device: %s.", getDevice().getType()));
        }
        return finalFirmwareType;
    }

    @Override
    protected UpdateTask createUpdateTask() {
        return new UpdateTaskFirstEdition(this);
    }

    private FirmwareType getFirmwareForBBL(final SmartLite device, final String userId) {
        final FirmwareType firmwareType;
        // Model numbers 0 to 3 and 5 to 7 are handled; 4, negative values and values above 7
        // throw. For example, model 2 with user BBBB yields SMART_LITE_134_A.
        switch (device.getModel()) {
            case 0:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_A, FirmwareType.SMART_LITE_B);
                break;
            case 1:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_014_A, FirmwareType.SMART_LITE_014_B);
                break;
            case 2:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_134_A, FirmwareType.SMART_LITE_134_B);
                break;
            case 3:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_LCSC_A, FirmwareType.SMART_LITE_LCSC_B);
                break;
            case 5:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_BLR07_A, FirmwareType.SMART_LITE_BLR07_B);
                break;
            case 6:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_BLR09_A, FirmwareType.SMART_LITE_BLR09_B);
                break;
            case 7:
                firmwareType = getFirmwareForAB(userId, FirmwareType.SMART_LITE_BLR11_A, FirmwareType.SMART_LITE_BLR11_B);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", device.getModel()));
        }
        return firmwareType;
    }

    // A header user maps to the B firmware and the B header user to the A firmware.
    private FirmwareType getFirmwareForAB(String userId, FirmwareType aFirmware, FirmwareType bFirmware) {
        // Calling equals on the constant tolerates a null userId; the match is exact and
        // case-sensitive.
        if (FIRMWARE_TYPE_A_USER.equals(userId))
            return bFirmware;
        else if (FIRMWARE_TYPE_B_USER.equals(userId))
            return aFirmware;
        else
            throw new UnsupportedOperationException(String.format("Unsupported firmware user: %s.", userId));
    }

    @Override
    public boolean isShouldDisconnectAfterUpdate() {
        return true;
    }

    @Override
    public boolean isSafeUpdateMode() {
        return false;
    }
}
