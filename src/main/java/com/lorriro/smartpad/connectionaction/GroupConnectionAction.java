/*
 * Brings every device of a group to a settled state and then calls onConnected(). trigger() reads
 * the group's overall state. If the group is disconnected, it calls group.connect() and starts
 * per-device tracking. If the group is connected, it calls onConnected() at once. Tracking counts
 * devices by address. A device counts immediately unless it is disconnected or disconnecting; then
 * a state listener counts it when it reaches connected or disconnected. Subclasses supply the
 * EventControl used to register and unregister.
 */
package com.lorriro.smartpad.connectionaction;

import android.content.Context;

import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;
import com.lorriro.smartpad.ui.EventControl;

import java.util.HashSet;
import java.util.Set;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

/**
 * Action, that control connection between phone and the devices of a group and wait for calling onConnected() function
 *
 * @param <T> type of SmartDevice
 */
public abstract class GroupConnectionAction<T extends SmartDevice> implements ConnectionAction<T> {
    private static final String TAG = GroupConnectionAction.class.getSimpleName();
    private static final String CONNECTION = "Connection";

    protected final SmartDeviceGroup<T> mGroup;
    protected T mDevice;
    /**
     * Addresses of counted devices; recreated on each tracking pass and null before the first one.
     */
    protected Set<String> mRegisterDevaces;

    public GroupConnectionAction(SmartDeviceGroup<T> group) {
        Check.Argument.isNotNull(group, "Group");
        mGroup = group;

    }

    @Override
    public boolean isActionValid(T device) {
        Check.Argument.isNotNull(device, "device");
        // Side effect: remembers the last device checked, even when it turns out not to be in the
        // group.
        mDevice = device;
        return mGroup.getDevices().contains(device);
    }

    @Override
    public void trigger(Context context) {
        // 0 = disconnected, 4 = connected
        if (mGroup.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
            connectToSelectedDevice();
        } else if (mGroup.getState() == BluetoothLeDevice.STATE_CONNECTED) {
            onConnected();
        }
    }

    private void connectToSelectedDevice() {
        mGroup.connect();
        registerConnectListener();
    }

    private void registerConnectListener() {
        mRegisterDevaces = new HashSet<>();

        // With an empty group this loop does nothing, so onConnected() is not reached from here.
        for (final T deviceInList : mGroup.getDevices()) {
            // devices still disconnected (0) or in state 2 are waited for, others count at once
            if (deviceInList.getState() == BluetoothLeDevice.STATE_DISCONNECTED || deviceInList.getState() == BluetoothLeDevice.STATE_DISCONNECTING) {
                // Keyed by the device itself, which addDevice later passes to unregisterAllEvents.
                getEventHelper().registerOnStateChangedListener(deviceInList, deviceInList, new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {
                        SmartDevice device = deviceInList;
                        ConnectionStatePresenter.getInstance().showConnectionState(device);
                        if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
                            Log.i(TAG, "STATE_DISCONNECTED");
                        }
                        if (device.getState() == BluetoothLeDevice.STATE_CONNECTED ||
                                device.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
                            // A device that ends up disconnected also counts, so completion means
                            // every device settled, not every device connected.
                            addDevice((T) device);
                        }
                    }
                });
            } else {
                addDevice(deviceInList);
            }
        }
    }


    private void addDevice(T dev) {
        // The set ignores repeats, so a device reported twice adds one address. Example: in a
        // group of 3, one device is already connected and counts at once. The other two connect
        // later, the size reaches 3 and onConnected() runs.
        mRegisterDevaces.add(dev.getAddress());
        int countDevice = mRegisterDevaces.size();
        getEventHelper().unregisterAllEvents(dev);
        Log.i(TAG, "connectToAllDevice: count" + countDevice + "\\" + mGroup.getDevices().size() + " " + dev.getState() + " " + dev.getAddress());
        if (countDevice >= mGroup.getDevices().size()) {
            try {
                onConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract EventControl getEventHelper();

}
