/*
 * Firmware panel for SmartClim devices: it reports every image as SmartClim firmware, runs updates
 * through the first-edition update task, and answers an update query by writing true to the
 * device's imageReboot.
 */
package com.lorriro.smartpad.fragments.control.clim;

import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.firmaware.UpdateTask;
import com.lorriro.smartpad.firmaware.UpdateTaskFirstEdition;
import com.lorriro.smartpad.fragments.control.SmartDeviceFirmwareFragment;
import com.lorriro.smartpad.services.update.FirmwareType;
import com.lorriro.smartpad.services.update.UpdateController;

import pl.zalbeno.utils.Version;

public class SmartClimFirmwareFragment extends SmartDeviceFirmwareFragment<SmartClim>
{
    public static SmartClimFirmwareFragment newInstance(String address)
    {
        SmartClimFirmwareFragment f = new SmartClimFirmwareFragment();

        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    protected FirmwareType getFirmwareType(
            Version currentVersion,
            byte[] binary)
    {
        // Neither the version nor the binary is inspected; the type is fixed.
        return FirmwareType.SMART_CLIM;
    }

    @Override
    protected boolean queryUpdate()
    {
        // The address is recorded as the pending update first, then the reboot flag is written,
        // and the method returns false.
        UpdateController.setPendingUpdateAddress(getDevice().getAddress());
        getDevice().imageReboot().write(true);

        return false;
    }

    @Override
    protected UpdateTask createUpdateTask()
    {
        return new UpdateTaskFirstEdition(this);
    }
}
