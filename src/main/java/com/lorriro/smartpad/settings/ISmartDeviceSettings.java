/*
 * Contract for a device's custom icon: check, resolve with a fallback, clear and replace it.
 */
package com.lorriro.smartpad.settings;

import android.graphics.Bitmap;

import pl.zalbeno.utils.ResourceIdOrValue;

public interface ISmartDeviceSettings {
    boolean hasDeviceIcon();

    ResourceIdOrValue<Bitmap> getDeviceIcon();

    void resetDeviceIcon();

    void setDeviceIcon(Bitmap bitmap);
}
