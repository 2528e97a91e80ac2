/*
 * Read-only characteristic value for monthly consumption history. Each read wraps the
 * characteristic's raw bytes in a new MonthlyConsumptionHistory. The base receives the label
 * "monthly consumption history" along with the device and UUID.
 */
package com.lorriro.smartpad.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lorriro.smartpad.devices.smartwat.MonthlyConsumptionHistory;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;

/**
 * Monthly consumption history characteristic value.
 */
public class MonthlyConsumptionHistoryType extends CharacteristicValue<MonthlyConsumptionHistory> {

    /**
     * Constructor
     *
     * @param device bluetooth device owning this observable value.
     * @param uuid characteristic UUID.
     */
    public MonthlyConsumptionHistoryType(BluetoothLeDevice device, UUID uuid) {
        super("monthly consumption history", device, uuid);
    }

    @Override
    protected MonthlyConsumptionHistory getValueFromCharacteristic(BluetoothGattCharacteristic claimedVal) {
        return new MonthlyConsumptionHistory(claimedVal.getValue());
    }

    @Override
    protected byte[] getCharacteristicFromValue(MonthlyConsumptionHistory value) {
        // Every attempt to convert a value back to bytes throws, so this characteristic cannot be
        // written through this class.
        throw new UnsupportedOperationException("Writing consumption history is not supported.");
    }
}
