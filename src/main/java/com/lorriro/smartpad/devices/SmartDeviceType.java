package com.lorriro.smartpad.devices;

/**
 * Contains a list of all possible SmartDevice types.
 */
public enum SmartDeviceType {
    /**
     * Each SmartDevice subclass reports one of these through getType().
     */
    SMART_LITE, SMART_PLUG, SMART_CLIM, SMART_FOB, SMART_ECO_PLUG, SMART_MOTION, SMART_DOOR, SMART_WAT
}
