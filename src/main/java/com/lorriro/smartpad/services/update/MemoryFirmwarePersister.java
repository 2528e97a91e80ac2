/*
 * Process-wide in-memory store that FirmwarePersister returns when no other persister is set; the
 * images live only as long as the process.
 */
package com.lorriro.smartpad.services.update;

import com.lorriro.smartpad.devices.SmartDevice;

import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.utils.Check;

public class MemoryFirmwarePersister implements IFirmwarePersister {

	public final static MemoryFirmwarePersister Instance = new MemoryFirmwarePersister();

	/**
	 * Keyed by the raw device address, colons included; every access synchronizes on this map.
	 */
	private final Map<String, byte[]> mFirmwares = new HashMap<String, byte[]>();

	private MemoryFirmwarePersister() {
	}

	@Override
	public void addFirmware(SmartDevice device, byte[] firmware) {
		Check.Argument.isNotNull(device, "device");
		Check.Argument.isNotNull(firmware, "firmware");

		synchronized (mFirmwares) {
			// Stores the caller's array itself, and a later add for the same address replaces it.
			mFirmwares.put(device.getAddress(), firmware);
		}
	}

	@Override
	public boolean containsFirmware(SmartDevice device) {
		Check.Argument.isNotNull(device, "device");

		synchronized (mFirmwares) {
			return mFirmwares.containsKey(device.getAddress());
		}
	}

	@Override
	public byte[] getFirmware(SmartDevice device) {
		Check.Argument.isNotNull(device, "device");

		synchronized (mFirmwares) {
			return mFirmwares.get(device.getAddress());
		}
	}

	@Override
	public void removeFirmware(SmartDevice device) {
		Check.Argument.isNotNull(device, "device");

		synchronized (mFirmwares) {
			mFirmwares.remove(device.getAddress());
		}
	}

}
