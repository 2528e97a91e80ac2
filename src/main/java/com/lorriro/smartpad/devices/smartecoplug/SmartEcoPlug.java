/*
 * Defines one device kind on top of SmartPairingDevice: it supplies its device type, the
 * characteristic UUID and 16-character limit used for its name value, and a static check that
 * classifies a raw scan record. The scan check compares the record against two advertised byte
 * patterns and reports pairing mode, normal mode, or null when neither matches.
 */
package com.lorriro.smartpad.devices.smartecoplug;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;

import java.util.UUID;

import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.diagnostics.Debug;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class SmartEcoPlug extends SmartPairingDevice {

    private static final String TAG = Debug.getClassTag(SmartEcoPlug.class);

    private static final byte[] ADVERTISED_DATA_PAIRING_MODE =
        {0x0D, 0x00, (byte) 0x8A, 0x48, 0x4F, 0x4D, 0x45, 0x42, 0x45, 0x45};

    private static final byte[] ADVERTISED_DATA_NORMAL_MODE =
        {0x01, 0x01, (byte) 0xE0};

    //Characteristic default UUID
    public static final UUID CHARACTERISTIC_ECO_PLUG_READ_MODEL_NAME
        = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    protected SmartEcoPlug(Context context, BluetoothAdapter adapter, String deviceAddress) {
        super(context, adapter, deviceAddress);
    }

    @Override
    protected CharacteristicStringValue createDeviceName() {
        // Binds the name value to this device, to the UUID from getPlugNameCharacteristic and to
        // the limit from getNameMaxLength, so overriding either of those changes this value too.
        return new CharacteristicStringValue("plugName", this, getPlugNameCharacteristic(), getNameMaxLength());
    }

    @Override
    public int getNameMaxLength() {
        return 16;
    }

    @Override
    protected UUID getPlugNameCharacteristic() {
        return CHARACTERISTIC_ECO_PLUG_READ_MODEL_NAME;
    }

    // Pairing mode is tested first, so a record matching both patterns reports PAIRING_MODE; null
    // means neither pattern matched.
    public static DiscoveryResult isSupportedBy(byte[] scanRecord) {
        if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_PAIRING_MODE)) {
            return DiscoveryResult.PAIRING_MODE;
        }
        else if (matchesManufacturerData(scanRecord, ADVERTISED_DATA_NORMAL_MODE)) {
            return DiscoveryResult.NORMAL_MODE;
        }

        return null;
    }

    @Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_ECO_PLUG;
    }
}
