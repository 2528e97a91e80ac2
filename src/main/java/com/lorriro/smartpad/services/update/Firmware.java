/*
 * Immutable holder of one firmware image's type, parsed version and raw bytes.
 */
package com.lorriro.smartpad.services.update;

import pl.zalbeno.utils.Version;

public class Firmware {

	private final FirmwareType mType;
	private final Version mVersion;
	private final byte[] mContent;

	public Firmware(FirmwareType type, Version version, byte[] content){
		mType = type;
		mVersion = version;
		mContent = content;		
	}
	
	public FirmwareType getType(){
		return mType;
	}

	public Version getVersion(){
		return mVersion;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so changes to it reach every holder.
	 */
	public byte[] getContent() {
		return mContent;
	}
	
}
