package com.lorriro.smartpad.fragments.control;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.firmaware.UpdateTask;
import com.lorriro.smartpad.firmaware.UpdateTaskSecondEdition;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

/**
 * A firmware update screen.
 * <p>
 * This fragment allows a firmware update of the BBL devices.
 * </p>
 */
public class SmartSecondEditionFirmwareFragment extends SmartDeviceFirmwareFragment<SmartDevice> {
    /**
     * Returns instance of this fragment.
     * @param deviceAddress MAC address of the SmartDevice instance to work with.
     * @return Instance of the fragment.
     */
    public static SmartSecondEditionFirmwareFragment newInstance(String deviceAddress) {
        SmartSecondEditionFirmwareFragment result = new SmartSecondEditionFirmwareFragment();

        result.setArguments(result.createBundle(deviceAddress));

        return result;
    }

    @Override
    protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader) {
        // existingVersion must be non-null, although only the device type and model decide the
        // result. firmwareHeader is not read.
        Check.Argument.isNotNull(existingVersion, "existingVersion");

        // Only SMART_LITE devices get a firmware type. Any other type throws
        // UnsupportedOperationException.
        switch (getDevice().getType()) {
            case SMART_LITE:
                return getFirmwareForBBL((SmartLite)getDevice());

            default:
                throw new UnsupportedOperationException(String.format("Unsupported device: %s.", getDevice().getType()));
        }
    }

    private FirmwareType getFirmwareForBBL(SmartLite smartLite) {
        // Only model 4 is mapped. Other models throw, with the model number in the message.
        switch (smartLite.getModel()) {
            case 4:
                return FirmwareType.SMART_LITE_06_2A;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device model: %d.", smartLite.getModel()));
        }
    }

    @Override
    protected UpdateTask createUpdateTask() {
        // use the second edition update task
        return new UpdateTaskSecondEdition(this);
    }

    @Override
    public boolean isShouldDisconnectAfterUpdate() {
        // Always true for this fragment, whatever the update outcome.
        return true;
    }

    @Override
    public boolean isSafeUpdateMode() {
        // no safe mode supported for second edition
        return false;
    }
}
