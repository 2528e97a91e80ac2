/*
 * Pairs a status with the time in milliseconds of its last update. The reader state seeds entries
 * with -1, stamps them as advertisements arrive, and compares the stamp with the scan start and
 * the throttle interval.
 */
package com.lorriro.smartpad.advertiments.reader;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;

public class AdvertisementUpdateData {
    AdvertisementStatus mStatus;

    Long mLastUpdate;

    public AdvertisementUpdateData(AdvertisementStatus status, Long lastUpdate) {
        mStatus = status;
        mLastUpdate = lastUpdate;
    }

    public AdvertisementStatus getStatus() {
        return mStatus;
    }

    public void setStatus(AdvertisementStatus status) {
        mStatus = status;
    }

    public Long getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        mLastUpdate = lastUpdate;
    }
}
