/*
 * Contract for a group's custom icon: check, resolve with a fallback, clear and replace it.
 */
package com.lorriro.smartpad.settings;

import android.graphics.Bitmap;

import pl.zalbeno.utils.ResourceIdOrValue;

public interface ISmartGroupSettings {
    boolean hasGroupIcon();

    ResourceIdOrValue<Bitmap> getGroupIcon();

    void resetGroupIcon();

    void setGroupIcon(Bitmap bitmap);
}
