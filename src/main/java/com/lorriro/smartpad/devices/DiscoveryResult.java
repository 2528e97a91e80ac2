package com.lorriro.smartpad.devices;

/**
 * Represents the different types of result for the observing pairing mode using the scan results
 */
public enum DiscoveryResult {
    /**
     * Result of classifying a device's scan data: advertising in pairing mode or in normal mode.
     */
    PAIRING_MODE,
    NORMAL_MODE
}
