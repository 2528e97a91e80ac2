package com.lorriro.smartpad.fragments.home;

import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;

/**
 * Interface which Activity have to implement to have posibility of showing pairing dialog.
 */
public interface ShowConnectionParingListener {

    /**
     * Displays pairing dialog for specified device.
     * @param smartPairingDevice which is not paired.
     */
    void showPairing(SmartPairingDevice smartPairingDevice);

    /**
     * Called when started checking of pairing status of specified device.
     * @param smartPairingDevice whose pairing status is checked.
     */
    void onCheckingParingStarted(SmartPairingDevice smartPairingDevice);

    /**
     * Called when pairing status is checked.
     * @param smartPairingDevice whose pairing status was checked.
     * @param connectionParing is information about device pairing status.
     */
    void onCheckingParingEnd(SmartPairingDevice smartPairingDevice, boolean connectionParing);
}
