package com.lorriro.smartpad.advertiments.event;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.reader.AdvertisementsReader;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards {@link AdvertisementStatus} changes to listeners registered with
 * {@link AdvertisementEventGroupListener#registerAdvertisementEventListener(SmartDevice, IAdvertisementEventListener)}
 * for the matching device or group.
 */
public class AdvertisementEventGroupListener implements IAdvertisementEventListener, AdvertisementsReader.IRefreshStatusListener {

    protected AdvertisementsReader mAdvertisementsReader;

    /**
     * Keyed by listener, so each listener has exactly one device or group. HashMap order means
     * listeners are notified in no fixed order.
     */
    protected final Map<IAdvertisementEventListener, SmartDeviceOrGroup> mAdvertisementEventListeners = new HashMap<IAdvertisementEventListener, SmartDeviceOrGroup>();

    /**
     * Set {@link AdvertisementsReader}
     */
    public void setAdvertisementsReader(AdvertisementsReader advertisementsReader) {
        // The listener map also serves as the lock for the reader field.
        synchronized (mAdvertisementEventListeners) {
            mAdvertisementsReader = advertisementsReader;
        }
    }

    @Override
    public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {

        // Forwards to every listener whatever its target; only onRefreshStatus filters. A callback
        // that registers or unregisters on this thread would throw ConcurrentModificationException
        // mid-loop.
        synchronized (mAdvertisementEventListeners) {
            for (Map.Entry<IAdvertisementEventListener, SmartDeviceOrGroup> map : mAdvertisementEventListeners.entrySet()) {
                map.getKey().onAdvertisementChanged(deviceStatus);
            }
        }
    }

    /**
     * Removes all registered listeners.
     */
    public void unregisterAllEvents() {
        synchronized (mAdvertisementEventListeners) {
            mAdvertisementEventListeners.clear();
        }
    }

    /**
     * Registers a listener for a device.
     *
     * @param device          Device whose AdvertisementStatus is observed
     * @param listenerAdapter The object which is able to get info from {@link AdvertisementStatus}
     */
    public void registerAdvertisementEventListener(SmartDevice device, final IAdvertisementEventListener listenerAdapter) {
        registerAdvertisementEventListener(SmartDeviceOrGroup.fromDevice(device), listenerAdapter);
    }

    /**
     * Registers a listener for a group.
     *
     * @param group   Group of devices
     * @param adapter The object which is able to get info from {@link AdvertisementStatus}
     */
    public void registerAdvertisementEventListener(SmartDeviceGroup group, final IAdvertisementEventListener adapter) {
        registerAdvertisementEventListener(SmartDeviceOrGroup.fromGroup(group), adapter);
    }

    /**
     * Registers a listener for a device or group, unless the listener is already registered.
     *
     * @param smartDevice Smart device (device or group)
     * @param adapter     The object which is able to get info from {@link AdvertisementStatus}
     */
    public void registerAdvertisementEventListener(SmartDeviceOrGroup smartDevice, final IAdvertisementEventListener adapter) {
        synchronized (mAdvertisementEventListeners) {
            // The first registration wins. Registering the same listener again with another target
            // keeps the old target.
            if (!mAdvertisementEventListeners.containsKey(adapter)) {
                mAdvertisementEventListeners.put(adapter, smartDevice);
            }
        }

    }

    @Override
    public void onRefreshStatus(AdvertisementStatus deviceStatus) {

        synchronized (mAdvertisementEventListeners) {
            for (Map.Entry<IAdvertisementEventListener, SmartDeviceOrGroup> map : mAdvertisementEventListeners.entrySet()) {
                // Only listeners whose device or group matches the status's item are notified.
                if (isGroupOrDeviceTheSame(map.getValue(), deviceStatus.getBluetoothDevice())) {
                    map.getKey().onAdvertisementChanged(deviceStatus);
                }
            }
        }

    }

    /**
     * Matches on an equal non-null device, or else on groups judged equal by isGroupTheSame.
     */
    private boolean isGroupOrDeviceTheSame(SmartDeviceOrGroup deviceOrGroup, SmartDeviceOrGroup bluetoothDevice) {

        return (deviceOrGroup.getDevice() != null && deviceOrGroup.getDevice().equals(bluetoothDevice.getDevice())) || isGroupTheSame(deviceOrGroup.getGroup(), bluetoothDevice.getGroup());
    }

    /**
     * Groups count as equal by name and member count only, not by their members. A null on either
     * side never matches.
     */
    private boolean isGroupTheSame(SmartDeviceGroup groupFirst, SmartDeviceGroup groupSecond) {

        return null != groupFirst && null != groupSecond && groupFirst.getName().equals(groupSecond.getName()) && groupFirst.getDevices().size() == groupSecond.getDevices().size();
    }

    /**
     * Re-sends the last known status of the device.
     */
    public void refreshDevice(SmartDevice device) {
        // Does nothing until a reader is set.
        if (null != mAdvertisementsReader)
            mAdvertisementsReader.refreshDeviceStatus(device);
    }

    /**
     * Stops delivering AdvertisementStatus to the listener.
     */
    public void unRegisterAdvertisementEventListener(IAdvertisementEventListener listenerAdapter) {
        synchronized (mAdvertisementEventListeners) {
            if (mAdvertisementEventListeners.containsKey(listenerAdapter)) {
                mAdvertisementEventListeners.remove(listenerAdapter);
            }
        }
    }
}
