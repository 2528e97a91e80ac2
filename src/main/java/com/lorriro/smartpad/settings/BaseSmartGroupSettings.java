/*
 * Keeps a group's custom icon in the same way as the device settings: the bitmap lives in
 * BitmapPersister and only its key is stored under the group icon setting. getGroupIcon resolves
 * the key, clearing it when its bitmap is missing, and otherwise uses a default drawable.
 * setGroupIcon resets first, so the old bitmap is removed before a new one is added and its key
 * saved.
 */
package com.lorriro.smartpad.settings;

import android.graphics.Bitmap;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.services.bitmap.BitmapPersister;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.ResourceIdOrValue;

public abstract class BaseSmartGroupSettings implements ISmartGroupSettings {
    private static final String TAG = BaseSmartGroupSettings.class.getName();
    private static final String SETTING_GROUP_ICON = "group_icon";

    private final ISettingsPersister mPersister;
    private final SmartDeviceType mDeviceType;

    protected BaseSmartGroupSettings(SmartDeviceType deviceType, ISettingsPersister persister) {
        Check.Argument.isNotNull(persister, "persister");

        mDeviceType = deviceType;
        mPersister = persister;
    }

    protected ISettingsPersister getPersister() {
        return mPersister;
    }

    @Override
    public boolean hasGroupIcon() {
        // Checks only that a key is stored, not that its bitmap still exists.
        return mPersister.getString(SETTING_GROUP_ICON, null) != null;
    }

    @Override
    public ResourceIdOrValue<Bitmap> getGroupIcon() {
        try {
            String guid = mPersister.getString(SETTING_GROUP_ICON, null);
            if (guid != null) {
                Bitmap cachedBitmap = BitmapPersister.getInstance().getBitmap(guid);
                if (cachedBitmap != null) {
                    return ResourceIdOrValue.fromValue(cachedBitmap);
                }

                // A dangling key is cleared so the next call goes straight to the default.
                Log.e(TAG, String.format("Missing group icon %s. Restoring default.", guid));
                mPersister.edit().putString(SETTING_GROUP_ICON, null).commit();
            }
            return getDefaultGroupIcon();
        } catch (Exception ex) {
            // getDefaultGroupIcon is called again here, so an unsupported type still throws out of
            // this method.
            Log.e(TAG, "An error occured when resolving group icon.", ex);
            return getDefaultGroupIcon();
        }
    }

    @Override
    public void resetGroupIcon() {
        String guid = mPersister.getString(SETTING_GROUP_ICON, null);
        if (guid != null) {
            // Cleared before removal, so a failed removal only leaves an orphaned bitmap in the
            // store.
            mPersister.edit().putString(SETTING_GROUP_ICON, null).commit();
            try {
                BitmapPersister.getInstance().removeBitmap(guid);
            } catch (Exception ex) {
                Log.e(TAG, "An error occured while resetting group icon.", ex);
            }
        }
    }

    @Override
    public void setGroupIcon(Bitmap bitmap) {
        // If addBitmap fails after this reset, the group keeps no custom icon at all.
        resetGroupIcon();
        try {
            String guid = BitmapPersister.getInstance().addBitmap(bitmap);
            mPersister.edit().putString(SETTING_GROUP_ICON, guid).commit();
        } catch (Exception ex) {
            Log.e(TAG, "An error occured when setting group icon.", ex);
        }
    }

    /**
     * Only SMART_LITE has a group drawable; every other type, including ones with device defaults,
     * throws UnsupportedOperationException.
     */
    private ResourceIdOrValue<Bitmap> getDefaultGroupIcon() {
        switch (mDeviceType) {
            case SMART_LITE:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_smartlite_group);
            default:
                throw new UnsupportedOperationException(String.format("Unsupported group type %s.", mDeviceType));
        }
    }
}
