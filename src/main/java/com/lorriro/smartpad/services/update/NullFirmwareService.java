/*
 * No-op service that FirmwareService returns until a real one is set: lookups always give null and
 * listener calls do nothing.
 */
package com.lorriro.smartpad.services.update;

public final class NullFirmwareService implements IFirmwareService {

	public static final NullFirmwareService Instance = new NullFirmwareService();
	
	private NullFirmwareService(){}

	@Override
	public Firmware getFirmwareAvailable(FirmwareType firmwareType){
		return null;
	}
	
	@Override
	public void addAvailableFirmwareListener(AvailableFirmwareListener listener){}

	@Override
	public void removeAvailableFirmwareListener(AvailableFirmwareListener listener){}
	
}
