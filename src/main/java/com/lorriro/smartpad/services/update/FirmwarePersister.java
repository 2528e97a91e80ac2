/*
 * Process-wide access point for the firmware persister.
 */
package com.lorriro.smartpad.services.update;

public class FirmwarePersister {

	private static IFirmwarePersister mInstance = null;
	
	private FirmwarePersister(){}
	
	public static IFirmwarePersister getInstance(){
		// Falls back to the in-memory singleton while nothing is set, including after
		// setInstance(null).
		return mInstance != null ? mInstance : MemoryFirmwarePersister.Instance;
	}

	public static void setInstance(IFirmwarePersister instance){
		mInstance = instance;
	}
	
}
