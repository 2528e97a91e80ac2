/*
 * Decodes a 7-byte power line reading into on/off state, power in W, voltage, current in A and
 * frequency. The setters let these values be changed after decoding.
 */
package com.lorriro.smartpad.devices.smartwat;

import pl.zalbeno.utils.ByteConverter;

public class PowerLineStatus {

	private static final int LENGTH = 7;

	private static final float MINI_A_TO_A = 0.001f;

	private static final float MWAT_TO_WAT = 0.1f;

	private boolean mOnOff;
	private float mPowerConsumtion;
	private int mVoltage;
	private float mCurrent;
	private int mFrequency;

	public PowerLineStatus(byte[] data) {
		super();

		// Bytes beyond the seventh are ignored; for null input the message reports an actual
		// length of 0.
		if (data == null || data.length < LENGTH) {
			throw new IllegalArgumentException(String.format("invalid length of the value. Expected %d, actual %d",
					LENGTH, data == null ? 0 : data.length));
		}

		// Byte 0 is on/off, bytes 1-2 power, byte 3 voltage, bytes 4-5 current and byte 6
		// frequency. Bytes 0xE8, 0x03 in either pair read as 1000, which gives 100.0 W or 1.0 A.
		mOnOff = data[0] != 0;
		mPowerConsumtion = floatFroByte(data, 1) * MWAT_TO_WAT;
		mVoltage = ByteConverter.byteToInt(data[3]);
		mCurrent = floatFroByte(data, 4) * MINI_A_TO_A;
		mFrequency = ByteConverter.byteToInt(data[6]);

	}

	public boolean isOnOff() {
		return mOnOff;
	}

	public void setOnOff(boolean onOff) {
		this.mOnOff = onOff;
	}

	public float getPowerConsumtion() {
		return mPowerConsumtion;
	}

	/**
	 * @param powerConsumtion
	 *            in W
	 */
	public void setPowerConsumtion(float powerConsumtion) {
		this.mPowerConsumtion = powerConsumtion;
	}

	public int getVoltage() {
		return mVoltage;
	}

	/**
	 * @param mVoltage
	 *            in V
	 */
	public void setVoltage(int mVoltage) {
		this.mVoltage = mVoltage;
	}

	public float getCurrent() {
		return mCurrent;
	}

	/**
	 * @param mCurrent
	 *            in A
	 */
	public void setCurrent(float mCurrent) {
		this.mCurrent = mCurrent;
	}

	public int getFrequency() {
		return mFrequency;
	}

	/**
	 * @param mFrequency
	 *            in Hz
	 */
	public void setFrequency(int mFrequency) {
		this.mFrequency = mFrequency;
	}

	private static float floatFroByte(byte[] value, int index) {
		// Reads a little-endian 16-bit value with an unsigned low byte and a sign-extended high
		// byte, so the result is signed: 0xE8, 0x03 gives 1000 and 0x00, 0xFF gives -256.
		return ((value[index + 1] << 8) + ((value[index] >= 0) ? value[index] : value[index] + 256));
	}

	@Override
	public String toString() {
		return "PowerLineStatus{" + "mOnOff=" + mOnOff + ", mPowerConsumtion=" + mPowerConsumtion + ", mVoltage="
				+ mVoltage + ", mCurrent=" + mCurrent + ", mFrequency=" + mFrequency + '}';
	}
}
