/*
 * Links a sensor's history characteristic in both directions. Writing sends a one-byte day
 * selector, and each notification is turned into a MotionHistory after its first byte is dropped.
 */
package com.lorriro.smartpad.devices.smartsensor;

import android.bluetooth.BluetoothGattCharacteristic;

import com.lorriro.smartpad.devices.smartplug.MotionHistory;

import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.TwoSideCharacteristicValue;

public class SensorHistory extends TwoSideCharacteristicValue<Byte,MotionHistory> {

    public static final byte DAY_TODAY = 0x0;
    public static final byte DAY_LAST = 0x6;


    public SensorHistory(String name, BluetoothLeDevice device, UUID uuidWrite, UUID uuidNottify) {
        super(name, device, uuidWrite, uuidNottify);
    }

    @Override
    protected byte[] getCharacteristicFromValue(Byte value) {
        // Only days 0 (today) through 6 are accepted; any other value throws before a byte is
        // built.
        if (value < DAY_TODAY || value > DAY_LAST){
            throw new RuntimeException("Day not supported. Day selected" + value);
        }

        byte[] bytes = new byte[1];
        bytes[0] = value;
        return bytes;
    }

    @Override
    protected MotionHistory getValueFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The first byte of the payload is stripped before MotionHistory sees it.
        return new MotionHistory(removeHeader(characteristic.getValue()));
    }

    /**
     * Copies every byte after the first, so a 25-byte value becomes 24 bytes; an empty array
     * throws NegativeArraySizeException.
     */
    public byte[] removeHeader(byte[] motionHistoryWithHeader){
        byte[] motionHistoryByte = new byte[motionHistoryWithHeader.length - 1];
        for(int i=1;i<motionHistoryWithHeader.length;i++) {
            motionHistoryByte[i - 1] = motionHistoryWithHeader[i];
        }
        return motionHistoryByte;
    }
}
