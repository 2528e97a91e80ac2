/*
 * Motion sensor variant of the base sensor. It supplies its own history characteristic, device
 * type and advertisement patterns, and reuses the base class for connection handling and history
 * notifications.
 */
package com.lorriro.smartpad.devices.smartsensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.UUID;

public class SmartMotion extends BaseSmartSensor {
    /**
     * One UUID, used by the base for both requests and notifications.
     */
    public static final UUID CHARACTERISTIC_MOTION_HISTORY = UUID.fromString("a8b3fc05-4834-4051-89d0-3de95cddd318");
    /**
     * Matches the door sensor's pairing pattern except for the third byte, which keeps the two
     * device types apart.
     */
    private static final byte[] ADVERTISED_DATA_PAIRING_MODE = {
            0x0d,
            0x00,
            (byte) 0x89, 0x48, 0x4F, 0x4D, 0x45, 0x42, 0x45, 0x45};

    /**
     * Checked only when the pairing pattern does not match.
     */
    private static final byte[] ADVERTISED_DATA_NORMAL_MODE = {
            0x0d,
            0x00,
            (byte) 9};

    private static final String TAG = SmartMotion.class.getSimpleName();

    public SmartMotion(Context context, BluetoothAdapter bluetoothAdapter, String deviceAddress) {
        super(context,bluetoothAdapter,deviceAddress);
    }

    @Override
    protected UUID getSensorHistoryUUID() {
        return CHARACTERISTIC_MOTION_HISTORY;
    }

    @Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_MOTION;
    }

    /**
     * Returns PAIRING_MODE, NORMAL_MODE, or null when neither pattern matches.
     */
    public static DiscoveryResult isSupportedBy(byte[] scanRecord) {
        return isSupportedBy(scanRecord,ADVERTISED_DATA_PAIRING_MODE,ADVERTISED_DATA_NORMAL_MODE);
    }
}
