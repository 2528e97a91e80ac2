/*
 * Keeps the bookkeeping for one scan: a status map from each configured device or group to its
 * AdvertisementUpdateData, a cache of resolved addresses, and a set of addresses that matched
 * nothing. onStart clears all three, records the start time and seeds the map from the item
 * sources. The reader then resolves addresses and stamps entries, and onFinish collects the
 * entries left unstamped. The map is guarded by locking on itself; the cache and ignored set are
 * locked only inside onStart and refreshItems.
 */
package com.lorriro.smartpad.advertiments.reader;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;

public class AdvertisementsReaderState {
    private final static String TAG = Debug.getClassTag(AdvertisementsReaderState.class);

    /**
     * Set by onStart; onFinish treats any entry whose last update is earlier than this as not seen
     * in the current scan.
     */
    private Long mStartTime;
    private HashSet<String> mIgnoredAddress = new HashSet<String>();
    /**
     * Address-to-item cache filled by the reader after a successful lookup; only onStart clears
     * it.
     */
    private HashMap<String, SmartDeviceOrGroup> mFondedDevice = new HashMap<String, SmartDeviceOrGroup>();

    private final Map<SmartDeviceOrGroup<?>, AdvertisementUpdateData> mBluetoothStatusMap = new HashMap<SmartDeviceOrGroup<?>, AdvertisementUpdateData>();

    private final AdvertisementsReader.IItemSource[] mItemSource;

    public AdvertisementsReaderState(AdvertisementsReader.IItemSource[] source) {
        mItemSource = source;

    }

    public void addDevice(SmartDeviceOrGroup device, AdvertisementStatus status) {
        synchronized (mBluetoothStatusMap) {
            // Stamped with the current time, so a status added mid-scan counts as detected at
            // onFinish.
            mBluetoothStatusMap.put(device, new AdvertisementUpdateData(status, System.currentTimeMillis()));
        }
    }

    public AdvertisementStatus getDeviceStatus(SmartDeviceOrGroup device) {
        synchronized (mBluetoothStatusMap) {
            return mBluetoothStatusMap.get(device) == null ? null : mBluetoothStatusMap.get(device).getStatus();
        }
    }

    public void onStart() {

        synchronized (mBluetoothStatusMap) {
            mBluetoothStatusMap.clear();
            mIgnoredAddress.clear();
            mFondedDevice.clear();
            mStartTime = System.currentTimeMillis();
            putAllItemsOnBlueStatusMap();
        }
    }

    /**
     * Puts all items from mItemSource on mBluetoothStatusMap
     */
    private void putAllItemsOnBlueStatusMap() {
        for (AdvertisementsReader.IItemSource itemsources : mItemSource) {
            List<SmartDeviceOrGroup<?>> itemsource = itemsources.getItems();
            for (SmartDeviceOrGroup source : itemsource) {
                // Null items are skipped, and existing keys keep their status and stamp, so a
                // repeated refresh adds only new items.
                if (null != source && !mBluetoothStatusMap.containsKey(source)) {
                    final AdvertisementStatus createStatus = AdvertisementsStateFactory.createStatus(source);
                    createStatus.setBluetoothDevice(source);
                    // The -1 stamp is older than any start time, so a seeded item is reported as
                    // undetected unless it advertises. isUpdated also never throttles its first
                    // advertisement.
                    mBluetoothStatusMap.put(source, new AdvertisementUpdateData(createStatus, -1l));
                }
            }
        }
    }

    public int statusHadBeenUpdate(AdvertisementStatus status) {
        synchronized (mBluetoothStatusMap) {
            // Returns the map size for logging; an item missing from the map is not stamped.
            AdvertisementUpdateData updateData = mBluetoothStatusMap.get(status.getBluetoothDevice());
            if (null != updateData) {
                updateData.setLastUpdate(System.currentTimeMillis());
            }
            return mBluetoothStatusMap.size();
        }
    }

    public int size() {
        synchronized (mBluetoothStatusMap) {
            return mBluetoothStatusMap.size();
        }
    }

    public boolean isUpdated(AdvertisementStatus status) {
        synchronized (mBluetoothStatusMap) {
            // The entry for the status's device or group must exist. Example: with an interval of
            // 5000 ms, a stamp 2000 ms old gives 2000 < 5000, so the result is true and the
            // advertisement is skipped.
            Long lastUpdate = mBluetoothStatusMap.get(status.getBluetoothDevice()).getLastUpdate();
            return System.currentTimeMillis() - lastUpdate < status.getMinBetweenUpdated();
        }
    }

    public void updateStatus(AdvertisementStatus status) {
        synchronized (mBluetoothStatusMap) {
            mBluetoothStatusMap.get(status.getBluetoothDevice()).setLastUpdate(System.currentTimeMillis());
        }
    }

    public Map<SmartDeviceOrGroup<?>, AdvertisementStatus> onFinish() {
        synchronized (mBluetoothStatusMap) {
            Map<SmartDeviceOrGroup<?>, AdvertisementStatus> undetectedDevices = new HashMap<SmartDeviceOrGroup<?>, AdvertisementStatus>();
            for (Map.Entry<SmartDeviceOrGroup<?>, AdvertisementUpdateData> map : mBluetoothStatusMap.entrySet()) {
                // Example: a start time of 10000 and a last update of 9500 from an earlier scan
                // make the entry undetected, unless the device or any group member is connecting
                // or connected. Such statuses are reset here under the lock.
                if (map.getValue().getLastUpdate() < mStartTime && !checkIfDeviceConnected(map.getKey())) {
                    map.getValue().getStatus().resetState();
                    undetectedDevices.put(map.getKey(), map.getValue().getStatus());
                }
            }
            return undetectedDevices;
        }
    }

    // Device states 1 and 4 count as connected.
    private boolean checkIfDeviceConnected(SmartDeviceOrGroup<?> object) {
        // A null device means the item is a group, which counts as connected as soon as one member
        // is.
        if (object.getDevice() == null) {
            for (SmartDevice device : object.getGroup().getDevices()) {
                if (device.getState() == BluetoothLeDevice.STATE_CONNECTING
                        || device.getState() == BluetoothLeDevice.STATE_CONNECTED)
                    return true;
            }
        } else {
            SmartDevice device = object.getDevice();
            if (device.getState() == BluetoothLeDevice.STATE_CONNECTING
                    || device.getState() == BluetoothLeDevice.STATE_CONNECTED)
                return true;
        }

        return false;
    }

    public SmartDeviceOrGroup getBluetoothDevice(String address) {
        SmartDeviceOrGroup bleDevice = getItemFromSource(address);
        return bleDevice;
    }

    private SmartDeviceOrGroup getItemFromSource(String address) {
        synchronized (mBluetoothStatusMap) {
            // Linear scan in HashMap order, where the first match wins. Single devices match on
            // the exact address string; groups match if any member has it. An address listed both
            // alone and in a group may resolve to either.
            for (Map.Entry<SmartDeviceOrGroup<?>, AdvertisementUpdateData> entry : mBluetoothStatusMap.entrySet()) {
                BluetoothLeDevice bluetoothLeDevice = entry.getKey().getDevice();
                if (null != bluetoothLeDevice) {
                    if (bluetoothLeDevice.getAddress().equals(address)) {
                        return entry.getKey();
                    }
                } else if (checkIfGroupContain(entry.getKey(), address) != null) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    private SmartDevice checkIfGroupContain(SmartDeviceOrGroup<?> group, String address) {
        List<? extends SmartDevice> devices = group.getGroup().getDevices();
        for (SmartDevice device : devices) {
            if (device.getAddress().equals(address))
                return device;
        }

        return null;
    }

    public AdvertisementStatus getDeviceStatus(SmartDevice bidman) {
        String address = bidman.getAddress();
        synchronized (mBluetoothStatusMap) {
            // Only single-device entries are compared, so a device known only through a group
            // yields null.
            for (Map.Entry<SmartDeviceOrGroup<?>, AdvertisementUpdateData> map : mBluetoothStatusMap.entrySet()) {
                BluetoothLeDevice device = map.getKey().getDevice();
                if (null != device && device.getAddress().equals(address)) {
                    return map.getValue().getStatus();
                }
            }
            return null;
        }
    }

    public boolean isRemovedAddress(String address) {
        return mIgnoredAddress.contains(address);
    }

    public SmartDeviceOrGroup isFined(String address) {
        return mFondedDevice.get(address);
    }

    public void addToIgnoredDevices(String address) {
        mIgnoredAddress.add(address);
    }

    public void addToFindDevices(String address, SmartDeviceOrGroup bleDevice) {
        mFondedDevice.put(address, bleDevice);
        // The reader's onFinish path later sets this flag back to false for undetected items.
        bleDevice.setIsAble(true);
    }

    public void refreshItems() {
        synchronized (mBluetoothStatusMap) {
            // Unlike onStart, this keeps existing statuses, stamps and the cache; only rejected
            // addresses are forgotten, so they can match newly added items.
            mIgnoredAddress.clear();

            putAllItemsOnBlueStatusMap();
        }
    }
}
