/*
 * Contract for looking up downloaded firmware by type and for registering an availability
 * listener.
 */
package com.lorriro.smartpad.services.update;

public interface IFirmwareService {

	Firmware getFirmwareAvailable(FirmwareType firmwareType);

	void addAvailableFirmwareListener(AvailableFirmwareListener listener);

	void removeAvailableFirmwareListener(AvailableFirmwareListener listener);

}
