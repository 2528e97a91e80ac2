/*
 * Process-wide access point for the firmware service.
 */
package com.lorriro.smartpad.services.update;

public final class FirmwareService {

	private static IFirmwareService mInstance = null;
	
	private FirmwareService(){}

	public static IFirmwareService getInstance(){
		// Falls back to the no-op service while nothing is set, so callers never get null.
		return mInstance != null ? mInstance : NullFirmwareService.Instance;
	}

	public static void setInstance(IFirmwareService instance){
		mInstance = instance;
	}
	
}
