/*
 * Common base for pairing-capable sensor devices that keep a history characteristic. Each subclass
 * supplies the UUID, and the base builds one SensorHistory that writes requests and receives
 * notifications on that same characteristic. Connection state changes switch those notifications
 * on and off, and device resets clear the stored history. A static helper classifies a scan record
 * as pairing mode, normal mode or unsupported.
 */
package com.lorriro.smartpad.devices.smartsensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;

import java.util.UUID;

import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.utils.ByteConverter;

public abstract class BaseSmartSensor extends SmartPairingDevice {

    private static final String TAG = BaseSmartSensor.class.getSimpleName();

    private SensorHistory mSensorHistory;

    protected BaseSmartSensor(Context context, BluetoothAdapter bluetoothAdapter,
                              String deviceAddress) {
        super(context, bluetoothAdapter, deviceAddress);

        // This call runs inside the constructor, before subclass instance fields are set, so
        // subclasses must return the UUID without using them; both subclasses return a static
        // constant.
        UUID sensorHistoryUUID = getSensorHistoryUUID();
        mSensorHistory = new SensorHistory("Sensor motion history", this, sensorHistoryUUID, sensorHistoryUUID);
    }

    @Override
    protected void resetDeviceData() {
        super.resetDeviceData();

        // Runs after the parent reset, so the history is cleared along with the rest of the device
        // data.
        mSensorHistory.resetValue();
    }

    @Override
    protected CharacteristicStringValue createDeviceName() {
        // The name is bound to the plug name characteristic and capped at getNameMaxLength
        // characters.
        return new CharacteristicStringValue("plugName",this,
                getPlugNameCharacteristic(),getNameMaxLength());
    }

    public SensorHistory getSensorHistory() {
        return mSensorHistory;
    }

    @Override
    protected void onStateChanged() {
        // state 4: connected, state 0: disconnected
        if (getState() == STATE_CONNECTED) {
            mSensorHistory.enableNotification();
        } else if (getState() == STATE_DISCONNECTED) {
            mSensorHistory.disableNotification();
        }

        // Notifications are switched before the parent handles the new state.
        super.onStateChanged();
    }

    /**
     * Pairing mode is checked first, so a record that matches both patterns is reported as
     * pairing; null means neither matched.
     */
    protected static DiscoveryResult isSupportedBy(byte[] scanRecord, byte[] paringMode, byte[] normalMode) {

        DiscoveryResult result = null;

        final StringBuilder stringBuilder = new StringBuilder();
        // Builds a space-separated hex dump of the scan record for the debug log only; it does not
        // affect the result.
        for (int i=0;i<scanRecord.length;i++) {
            stringBuilder.append(' ').append(String.format("%02x", ByteConverter.byteToInt(scanRecord[i])));
        }


        Log.d(TAG,"isSupportedBy: " + stringBuilder.toString() + " " + (matchesManufacturerData(scanRecord, paringMode)?DiscoveryResult.PAIRING_MODE:(matchesManufacturerData(scanRecord,normalMode)?DiscoveryResult.NORMAL_MODE:null)));

        if (matchesManufacturerData(scanRecord, paringMode)) {
            result = DiscoveryResult.PAIRING_MODE;
        }
        else if (matchesManufacturerData(scanRecord, normalMode)) {
            result = DiscoveryResult.NORMAL_MODE;
        }


        return result;
    }

    protected abstract UUID getSensorHistoryUUID();

    @Override
    public int getNameMaxLength() {
        return 18;
    }
}
