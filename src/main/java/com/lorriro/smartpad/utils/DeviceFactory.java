/*
 * Turns a device type and address into the matching SmartDevice subclass. All six supported types
 * get the same context, address and the application's shared Bluetooth adapter.
 */
package com.lorriro.smartpad.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartsensor.SmartDoor;
import com.lorriro.smartpad.devices.smartsensor.SmartMotion;
import com.lorriro.smartpad.devices.smartwat.SmartWat;

public class DeviceFactory {
    public static SmartDevice createDevice(Context context, String address, SmartDeviceType deviceType) {
        SmartDevice device;
        // The adapter is fetched before the switch, so it is requested even for types that end up
        // unsupported.
        BluetoothAdapter adapter = SmartPadApp.getInstance().getBluetoothAdapter();
        switch (deviceType) {
            case SMART_LITE:
                device = new SmartLite(context, adapter, address);
                break;
            case SMART_PLUG:
                device = new SmartPlug(context, adapter, address);
                break;
            case SMART_CLIM:
                device = new SmartClim(context, adapter, address);
                break;
            case SMART_MOTION:
                device = new SmartMotion(context, adapter, address);
                break;
            case SMART_DOOR:
                device = new SmartDoor(context, adapter, address);
                break;
            case SMART_WAT:
                device = new SmartWat(context, adapter, address);
                break;
            default:
                // Reached for enum constants not listed above. A null deviceType fails earlier,
                // because switching on a null enum throws NullPointerException.
                throw new UnsupportedOperationException(String.format("Unsupported device type %s.", deviceType));
        }
        return device;
    }
}
