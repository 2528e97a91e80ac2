/*
 * Stores one firmware image per device as a private file in the app's internal storage. The file
 * is named from the device address with its colons removed, so "AA:BB:CC:DD:EE:FF" becomes
 * firmware_AABBCCDDEEFF.
 */
package com.lorriro.smartpad.services.update;

import android.content.Context;

import com.lorriro.smartpad.devices.SmartDevice;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class InternalStorageFirmwarePersister implements IFirmwarePersister {

	private static final String TAG = InternalStorageFirmwarePersister.class.getName();

	private final Context mContext;

	public InternalStorageFirmwarePersister(Context context) {
		Check.Argument.isNotNull(context, "context");

		mContext = context;
	}

	@Override
	public void addFirmware(SmartDevice device, byte[] firmwareContents) throws Exception {
		Check.Argument.isNotNull(device, "device");
		Check.Argument.isNotNull(firmwareContents, "firmwareContents");

		// MODE_PRIVATE replaces any existing file for the device, so a second add overwrites the
		// earlier image.
		FileOutputStream outputStream = mContext.openFileOutput(
				getFilename(device),
				Context.MODE_PRIVATE);

		try {
			outputStream.write(firmwareContents, 0, firmwareContents.length);
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}

	@Override
	public boolean containsFirmware(SmartDevice device) {
		Check.Argument.isNotNull(device, "device");

		boolean containsFirmwareForDevice = false;

		FileInputStream inputStream = null;
		try {
			inputStream = mContext.openFileInput(getFilename(device));
			containsFirmwareForDevice = true;
		} catch (FileNotFoundException e) {
			// ignore
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ex) {
				Log.e(TAG, "An error occured while closing firmware file.", ex);
				containsFirmwareForDevice = false;
			}
		}

		return containsFirmwareForDevice;
	}

	@Override
	public byte[] getFirmware(SmartDevice device) throws Exception {
		Check.Argument.isNotNull(device, "device");

		byte[] firmwareContents = null;

		FileInputStream inputStream = null;
		try {
			inputStream = mContext.openFileInput(getFilename(device));

			List<Byte> bytes = new ArrayList<Byte>();

			byte[] buffer = new byte[0x1000];

			int readBytes = 0;
			while ((readBytes = inputStream.read(buffer)) > 0) {
				for (int i = 0; i < readBytes; i++) {
					bytes.add(buffer[i]);
				}
			}

			firmwareContents = new byte[bytes.size()];
			for (int i = 0; i < firmwareContents.length; i++)
				firmwareContents[i] = bytes.get(i);
		} catch (FileNotFoundException e) {
			firmwareContents = null;
		} finally {
			if (inputStream != null)
				inputStream.close();
		}

		return firmwareContents;
	}

	@Override
	public void removeFirmware(SmartDevice device) throws Exception {
		Check.Argument.isNotNull(device, "device");

		// The boolean result of deleteFile is ignored, so removing firmware that was never stored
		// does nothing and throws nothing.
		mContext.deleteFile(getFilename(device));
	}

	private String getFilename(SmartDevice device) {
		return "firmware_" + device.getAddress().replace(":", "");
	}

}
