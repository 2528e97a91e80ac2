/*
 * Adapts the shared firmware update screen to the smart plug. It reports the plug firmware type,
 * starts updates with the first-edition update task, and changes update behaviour when the device
 * is remote.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;

import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.firmaware.UpdateTask;
import com.lorriro.smartpad.firmaware.UpdateTaskFirstEdition;
import com.lorriro.smartpad.fragments.control.SmartDeviceFirmwareFragment;
import com.lorriro.smartpad.services.update.FirmwareType;

import pl.zalbeno.utils.Version;

public class SmartPlugFirmwareFragment extends SmartDeviceFirmwareFragment<SmartPlug> {

    public static SmartPlugFirmwareFragment newInstance(final String address) {
        final SmartPlugFirmwareFragment f = new SmartPlugFirmwareFragment();
        final Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Override
    protected FirmwareType getFirmwareType(Version existingVersion, byte[] firmwareHeader) {
        return FirmwareType.SMART_PLUG;
    }

    @Override
    public boolean isSafeUpdateMode() {
        if(getDevice().isRemote())
        {
            return false;
        }
        return super.isSafeUpdateMode();
    }

    @Override
    protected boolean isShouldDisconnectAfterUpdate() {
        if(getDevice().isRemote())
        {
            return true;
        }
        return false;
    }

    @Override
    protected UpdateTask createUpdateTask()
    {
        return new UpdateTaskFirstEdition(this);
    }
}
