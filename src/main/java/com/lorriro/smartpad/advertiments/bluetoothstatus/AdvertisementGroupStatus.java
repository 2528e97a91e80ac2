/*
 * Keeps advertisement statuses per key in a map guarded by its own lock, so put and clear can be
 * called from different threads.
 */
package com.lorriro.smartpad.advertiments.bluetoothstatus;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementGroupStatus {

    private final Map<String, AdvertisementStatus> mAdvertisementStatus = new HashMap<>();

    public void clear() {
        synchronized (mAdvertisementStatus) {
            mAdvertisementStatus.clear();
        }
    }

    public void put(String key, AdvertisementStatus advertisementStatus) {
        synchronized (mAdvertisementStatus) {
            // A null key or null status is dropped silently; a repeated key replaces the earlier
            // status.
            if (key == null || advertisementStatus == null)
                return;
            mAdvertisementStatus.put(key, advertisementStatus);
        }
    }

    public int getRSSI() {
        return -1;
    }


}
