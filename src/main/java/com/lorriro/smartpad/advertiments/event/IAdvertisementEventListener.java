package com.lorriro.smartpad.advertiments.event;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;

/**
 * Interface for receiving information in views about AdvertisementStatus changes.
 */
public interface IAdvertisementEventListener {
    /**
     * This method is called when AdvertisementStatus changes.
     *
     * @param deviceStatus AdvertisementStatus
     */
    void onAdvertisementChanged(AdvertisementStatus deviceStatus);
}
