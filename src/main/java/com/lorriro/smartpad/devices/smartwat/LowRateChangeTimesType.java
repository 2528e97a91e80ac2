/*
 * Binds LowRateChangeTimes to one Bluetooth LE characteristic of a device and passes the label
 * "low rate time" to the base class. It converts between the characteristic's raw bytes and the
 * value through the 8-byte layout of LowRateChangeTimes.
 */
package com.lorriro.smartpad.devices.smartwat;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;

public class LowRateChangeTimesType extends CharacteristicValue<LowRateChangeTimes> {

	public LowRateChangeTimesType(BluetoothLeDevice device, UUID characteristicUuid) {
		super("low rate time", device,  characteristicUuid);
	}

	@Override
	protected LowRateChangeTimes getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
		return new LowRateChangeTimes(characteristic.getValue());
	}

	@Override
	protected byte[] getCharacteristicFromValue(LowRateChangeTimes value) {
		return value.getData();
	}

}
