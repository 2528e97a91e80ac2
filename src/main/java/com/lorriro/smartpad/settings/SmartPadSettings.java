/*
 * Stores app-wide settings through a persister: the temperature unit and safe update mode as plain
 * values, and the known devices as one JSON string. Reads rebuild a map from that string, and
 * saving a device reads the whole map, adds the device and writes it all back. Errors while
 * reading or writing the device list are shown through MessagePresenter and not rethrown.
 */
package com.lorriro.smartpad.settings;

import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zalbeno.utils.Check;

public class SmartPadSettings implements ISmartPadSettings {
    private static final String SETTING_KNOWN_DEVICES = "known_devices";
    private static final String SETTING_SAFE_UPDATE_MODE = "safe_update_mode";
    private static final String SETTING_TEMPERATURE_UNIT = "temperature_unit";

    private static final String KNOWN_DEVICE_ADDRESS = "address";
    private static final String KNOWN_DEVICE_TYPE = "type";

    private final ISettingsPersister mPersister;

    public SmartPadSettings(ISettingsPersister persister) {
        if (persister == null) {
            throw new IllegalArgumentException("persister is missing.");
        }
        mPersister = persister;
    }

    @Override
    public int getTemperatureUnit() {
        // Returns 1 until a unit has been set.
        return mPersister.getInt(SETTING_TEMPERATURE_UNIT, 1);
    }

    @Override
    public void setTemperatureUnit(int temperatureUnit) {
        mPersister.edit().putInt(SETTING_TEMPERATURE_UNIT, temperatureUnit).commit();
    }

    @Override
    public boolean isSafeUpdateMode() {
        // Off until it has been set.
        return mPersister.getBoolean(SETTING_SAFE_UPDATE_MODE, false);
    }

    @Override
    public void setSafeUpdateMode(boolean safeUpdateMode) {
        mPersister.edit().putBoolean(SETTING_SAFE_UPDATE_MODE, safeUpdateMode).commit();
    }

    @Override
    public Map<String, SmartDeviceType> getKnownDevices() {
        try {
            String value = mPersister.getString(SETTING_KNOWN_DEVICES, null);
            return knownDevicesFromString(value);
        } catch (Exception ex) {
            MessagePresenter.getInstance().showException(ex);
            return new HashMap<String, SmartDeviceType>();
        }
    }

    @Override
    public void saveKnownDevice(SmartDevice device) {
        Check.Argument.isNotNull(device, "device");

        Map<String, SmartDeviceType> knownDevices = getKnownDevices();
        // put returns the previous type, so the list is written only for a new address; an address
        // already present, even with a different type, is not rewritten. If the stored list could
        // not be read, the map is empty and the saved list then holds only this device.
        if (knownDevices.put(device.getAddress(), device.getType()) == null) {
            try {
                mPersister.edit().putString(SETTING_KNOWN_DEVICES, knownDevicesToString(knownDevices)).commit();
            } catch (Exception ex) {
                MessagePresenter.getInstance().showException(ex);
            }
        }
    }

    /**
     * Null gives an empty map; for example [{"address":"A1","type":"SMART_PLUG"}] gives A1 mapped
     * to SMART_PLUG. For a repeated address the later entry wins, and a type name outside the enum
     * makes valueOf throw IllegalArgumentException.
     */
    private Map<String, SmartDeviceType> knownDevicesFromString(String value) throws JSONException {
        Map<String, SmartDeviceType> result = new HashMap<String, SmartDeviceType>();
        if (value != null) {
            JSONArray items = new JSONArray(value);
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);

                String address = item.getString(KNOWN_DEVICE_ADDRESS);
                SmartDeviceType type = SmartDeviceType.valueOf(item.getString(KNOWN_DEVICE_TYPE));
                result.put(address, type);
            }
        }
        return result;
    }

    /**
     * Writes the format that knownDevicesFromString reads, with types stored by enum name; item
     * order follows HashMap iteration and is not fixed.
     */
    private String knownDevicesToString(Map<String, SmartDeviceType> knownDevices) throws JSONException {
        Check.Argument.isNotNull(knownDevices, "knownDevices");

        JSONArray items = new JSONArray();
        for (Map.Entry<String, SmartDeviceType> entry : knownDevices.entrySet()) {
            JSONObject item = new JSONObject();
            item.put(KNOWN_DEVICE_ADDRESS, entry.getKey());
            item.put(KNOWN_DEVICE_TYPE, entry.getValue().toString());
            items.put(item);
        }
        return items.toString();
    }
}
