/*
 * Keeps a device's custom icon as a bitmap in the shared BitmapPersister store, with only that
 * bitmap's key held in settings, and falls back to a bundled drawable chosen by device type.
 * getDeviceIcon reads the key, looks up the bitmap and drops a key whose bitmap is gone.
 * setDeviceIcon calls resetDeviceIcon first, so the old bitmap is removed before the new one is
 * added and its key saved. Subclasses reach the same persister through getPersister for their own
 * settings.
 */
package com.lorriro.smartpad.settings;

import android.graphics.Bitmap;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.services.bitmap.BitmapPersister;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.ResourceIdOrValue;

public abstract class BaseSmartDeviceSettings implements ISmartDeviceSettings {
    private static final String TAG = BaseSmartDeviceSettings.class.getName();
    private static final String SETTING_DEVICE_ICON = "device_icon";

    private final ISettingsPersister mPersister;
    /**
     * Not null-checked here; it is only read when a default icon has to be resolved.
     */
    private final SmartDeviceType mDeviceType;

    protected BaseSmartDeviceSettings(SmartDeviceType deviceType, ISettingsPersister persister) {
        Check.Argument.isNotNull(persister, "persister");

        mDeviceType = deviceType;
        mPersister = persister;
    }

    protected ISettingsPersister getPersister() {
        return mPersister;
    }

    @Override
    public boolean hasDeviceIcon() {
        // True whenever a key is stored, even if the bitmap behind it is gone; getDeviceIcon is
        // what detects and clears such a key.
        return mPersister.getString(SETTING_DEVICE_ICON, null) != null;
    }

    @Override
    public ResourceIdOrValue<Bitmap> getDeviceIcon() {
        try {
            String guid = mPersister.getString(SETTING_DEVICE_ICON, null);
            if (guid != null) {
                Bitmap cachedBitmap = BitmapPersister.getInstance().getBitmap(guid);
                if (cachedBitmap != null) {
                    return ResourceIdOrValue.fromValue(cachedBitmap);
                }
                // The key points to a bitmap that is no longer stored, so it is cleared; later
                // hasDeviceIcon calls return false and the failed lookup is not repeated.
                Log.e(TAG, String.format("Missing device icon %s. Restoring default.", guid));
                mPersister.edit().putString(SETTING_DEVICE_ICON, null).commit();
            }
            return getDefaultDeviceIcon();
        } catch (Exception ex) {
            // Any failure in the lookup or the clear falls back to the default icon; an exception
            // thrown by getDefaultDeviceIcon itself here is not caught.
            Log.e(TAG, "An error occured when resolving device icon.", ex);
            return getDefaultDeviceIcon();
        }
    }

    @Override
    public void resetDeviceIcon() {
        String guid = mPersister.getString(SETTING_DEVICE_ICON, null);
        if (guid != null) {
            // The key is cleared before the bitmap is removed, so if removal fails the settings
            // still show no icon and only the stored bitmap is left behind.
            mPersister.edit().putString(SETTING_DEVICE_ICON, null).commit();
            try {
                BitmapPersister.getInstance().removeBitmap(guid);
            } catch (Exception ex) {
                Log.e(TAG, "An error occured while resetting device icon.", ex);
            }
        }
    }

    @Override
    public void setDeviceIcon(Bitmap bitmap) {
        // Runs first so the previous bitmap is deleted; if addBitmap then fails, the device is
        // left with no custom icon rather than the old one.
        resetDeviceIcon();
        try {
            String guid = BitmapPersister.getInstance().addBitmap(bitmap);
            mPersister.edit().putString(SETTING_DEVICE_ICON, guid).commit();
        } catch (Exception ex) {
            Log.e(TAG, "An error occured when setting device icon.", ex);
        }
    }

    /**
     * One drawable per supported type, for example SMART_DOOR gives avatar_door; any other type
     * throws UnsupportedOperationException.
     */
    private ResourceIdOrValue<Bitmap> getDefaultDeviceIcon() {
        switch (mDeviceType) {
            case SMART_LITE:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_smartlite);
            case SMART_CLIM:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_smartclim);
            case SMART_PLUG:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_smartplug);
            case SMART_FOB:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_smartfob);
            case SMART_DOOR:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_door);
            case SMART_MOTION:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_motion);
            case SMART_WAT:
                return ResourceIdOrValue.fromResourceId(R.drawable.avatar_wattmeter);
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device type %s.", mDeviceType));
        }
    }
}
