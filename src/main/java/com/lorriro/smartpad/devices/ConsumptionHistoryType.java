/*
 * Read-only characteristic value for consumption history. Each read builds a new
 * ConsumptionHistory from the characteristic's raw bytes. The base receives the label "consumption
 * history" along with the owning device and UUID.
 */
package com.lorriro.smartpad.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lorriro.smartpad.devices.smartwat.ConsumptionHistory;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;

/**
 * Consumption history characteristic value.
 */
public class ConsumptionHistoryType extends CharacteristicValue<ConsumptionHistory> {

    /**
     * Constructor
     *
     * @param device bluetooth device owning this observable value.
     * @param uuid characteristic UUID.
     */
    public ConsumptionHistoryType(BluetoothLeDevice device, UUID uuid) {
        super("consumption history", device, uuid);
    }

    @Override
    protected ConsumptionHistory getValueFromCharacteristic(BluetoothGattCharacteristic claimedVal) {
        return new ConsumptionHistory(claimedVal.getValue());
    }

    @Override
    protected byte[] getCharacteristicFromValue(ConsumptionHistory value) {
        // Conversion to bytes always throws, so this value cannot be written through this class.
        throw new UnsupportedOperationException("Writing consumption history is not supported.");
    }
}
