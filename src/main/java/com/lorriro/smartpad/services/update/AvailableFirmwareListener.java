/*
 * Callback that names the wanted firmware type and receives the downloaded firmware.
 */
package com.lorriro.smartpad.services.update;

public interface AvailableFirmwareListener {

    FirmwareType getFirmwareType();

    void onAvailableFirmware(Firmware firmware);

}
