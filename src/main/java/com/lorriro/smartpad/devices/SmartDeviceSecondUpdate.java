/*
 * Exposes a device's SecondEditionBlockFirmware characteristic value for firmware updates.
 */
package com.lorriro.smartpad.devices;

public interface SmartDeviceSecondUpdate {
    SecondEditionBlockFirmware getSecondEditionBlockFirmware();
}
