/*
 * Contract for storing, checking, reading and deleting one firmware image per smart device.
 */
package com.lorriro.smartpad.services.update;

import com.lorriro.smartpad.devices.SmartDevice;

public interface IFirmwarePersister {

	void addFirmware(SmartDevice device, byte[] firmware) throws Exception;

	boolean containsFirmware(SmartDevice device);

	byte[] getFirmware(SmartDevice device) throws Exception;

	void removeFirmware(SmartDevice device) throws Exception;

}
