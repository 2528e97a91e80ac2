/*
 * Hands out settings objects for the pad itself, for each smart device and for light groups. Each
 * object is created on first request and cached in a static map, so later calls with the same key
 * get the same instance. Device lookups enter through getSmartDeviceSettings or the per-type
 * getters and normalise the address with getKey. They then build the settings over a
 * SharedPreferencesSettingsPersister whose preferences file is named by that key. Every cache and
 * the pad settings singleton are read and filled under the one mSyncRoot lock, so a
 * check-then-create cannot race with another thread.
 */
package com.lorriro.smartpad.settings;

import android.content.Context;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.settings.clim.ISmartClimSettings;
import com.lorriro.smartpad.settings.clim.SmartClimSettings;
import com.lorriro.smartpad.settings.lite.ISmartLiteGroupSettings;
import com.lorriro.smartpad.settings.lite.ISmartLiteSettings;
import com.lorriro.smartpad.settings.lite.SmartLiteGroupSettings;
import com.lorriro.smartpad.settings.lite.SmartLiteSettings;
import com.lorriro.smartpad.settings.plug.ISmartPlugSettings;
import com.lorriro.smartpad.settings.plug.SmartPlugSettings;
import com.lorriro.smartpad.settings.sensor.ISmartBaseSensorSettings;
import com.lorriro.smartpad.settings.sensor.SmartBaseSensorSettings;
import com.lorriro.smartpad.settings.wat.SmartWatSettings;

import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.utils.Check;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class SmartSettingsProvider {

    /**
     * Single lock guarding mSmartPadSettings and all six caches, so creation in one getter cannot
     * interleave with a lookup in another.
     */
    private static final Object mSyncRoot = new Object();

    /**
     * Created lazily by getSmartPadSettings and then kept for the life of the process.
     */
    private static SmartPadSettings mSmartPadSettings = null;

    /**
     * Keyed by device address with colons removed, as produced by getKey; nothing in this class
     * ever removes an entry.
     */
    private static final Map<String, SmartPlugSettings> mSmartPlugSettingsCache = new HashMap<>();
    private static final Map<String, SmartClimSettings> mSmartClimSettingsCache = new HashMap<>();

    /**
     * Shared by motion and door sensors: the deviceType passed on the first lookup of an address
     * decides the object later returned for that address, whichever type asks.
     */
    private static final Map<String, SmartBaseSensorSettings> mSmartMotionSettingsCache = new HashMap<>();

    private static final Map<String, SmartLiteSettings> mSmartLiteSettingsCache = new HashMap<>();

    private static final Map<String, SmartWatSettings> mSmartWatSettingsCache = new HashMap<>();

    /**
     * Keyed by the raw group id, since group lookups skip getKey.
     */
    private static final Map<String, SmartLiteGroupSettings> mSmartLiteGroupSettingsCache = new HashMap<>();

    private SmartSettingsProvider() {
    }

    public static ISmartPadSettings getSmartPadSettings() {
        synchronized (SmartSettingsProvider.mSyncRoot) {
            // Null until the first call; checking under the lock means the object is created only
            // once, even with concurrent callers.
            if (SmartSettingsProvider.mSmartPadSettings == null) {
                // Uses the fixed preferences name "smartpad" rather than a name derived from an
                // address.
                SmartSettingsProvider.mSmartPadSettings = new SmartPadSettings(
                        new SharedPreferencesSettingsPersister(com.lorriro.smartpad.Application.getInstance().getSharedPreferences("smartpad", Context.MODE_PRIVATE))
                );
            }

            return SmartSettingsProvider.mSmartPadSettings;
        }
    }

    public static ISmartDeviceSettings getSmartDeviceSettings(SmartDevice device) {
        Check.Argument.isNotNull(device, "device");

        // Delegates with the device's own type and address, so the result is the same cached
        // object as a direct call with those values.
        return getSmartDeviceSettings(device.getType(), device.getAddress());
    }

    public static ISmartDeviceSettings getSmartDeviceSettings(SmartDeviceType deviceType, String address) {
        Check.Argument.isNotNull(deviceType, "deviceType");
        Check.Argument.isNotNull(address, "address");

        ISmartDeviceSettings result;

        // Dispatches on type to the per-type getter; each of these caches per address, so repeated
        // calls with one type and address return the same instance.
        switch (deviceType) {
            case SMART_CLIM:
                result = getSmartClimSettings(address);
                break;
            case SMART_LITE:
                result = getSmartLiteSettings(address);
                break;
            case SMART_PLUG:
                result = getSmartPlugSettings(address);
                break;
            case SMART_MOTION:
                result = getSmartMotionSettings(address);
                break;
            case SMART_DOOR:
                result = getSmartDoorSettings(address);
                break;
            case SMART_WAT:
                result = getSmartWatSettings(address);
                break;
            // Any type without a case here fails with UnsupportedOperationException instead of
            // returning null.
            default:
                throw new UnsupportedOperationException(String.format("Unsupported device type %s.", deviceType));
        }

        return result;
    }

    private static ISmartDeviceSettings getSmartWatSettings(String address) {
        Check.Argument.isNotNull(address, "address");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            // Normalising first means "AA:BB:CC" and "AABBCC" hit the same cache entry and the
            // same preferences file.
            address = getKey(address);

            SmartWatSettings watSettings = SmartSettingsProvider.mSmartWatSettingsCache.get(address);

            // Create-and-put happens inside the lock, so two threads asking for a new address
            // share one instance.
            if(watSettings == null) {
                watSettings = createSmartWatSettings(address);
                SmartSettingsProvider.mSmartWatSettingsCache.put(address, watSettings);
            }

            return watSettings;
        }
    }

    public static ISmartPlugSettings getSmartPlugSettings(SmartDevice device) {
        Check.Argument.isNotNull(device, "device");

        return getSmartPlugSettings(device.getAddress());
    }

    /**
     * Serves both SMART_MOTION and SMART_DOOR through the private wrappers below.
     */
    public static ISmartBaseSensorSettings getSmartBaseSensorSettings(SmartDeviceType deviceType,  String address) {
        Check.Argument.isNotNull(address, "address");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            address = getKey(address);

            SmartBaseSensorSettings motionSettings = SmartSettingsProvider.mSmartMotionSettingsCache.get(address);

            if(motionSettings == null) {
                // deviceType matters only here, on the first request for an address; cache hits
                // ignore it.
                motionSettings = createBaseSmartSensorSettings(deviceType, address);
                SmartSettingsProvider.mSmartMotionSettingsCache.put(address, motionSettings);
            }

            return motionSettings;
        }
    }

    public static ISmartPlugSettings getSmartPlugSettings(String address) {
        Check.Argument.isNotNull(address, "address");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            address = getKey(address);

            SmartPlugSettings plugSettings = SmartSettingsProvider.mSmartPlugSettingsCache.get(address);

            if(plugSettings == null) {
                plugSettings = createSmartPlugSettings(address);
                SmartSettingsProvider.mSmartPlugSettingsCache.put(address, plugSettings);
            }

            return plugSettings;
        }
    }

    public static ISmartClimSettings getSmartClimSettings(SmartDevice device) {
        Check.Argument.isNotNull(device, "device");

        return getSmartClimSettings(device.getAddress());
    }

    public static ISmartClimSettings getSmartClimSettings(String address) {
        Check.Argument.isNotNull(address, "address");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            address = getKey(address);

            SmartClimSettings climSettings = SmartSettingsProvider.mSmartClimSettingsCache.get(address);


            if(climSettings == null) {
                climSettings = createSmartClimSettings(address);
                SmartSettingsProvider.mSmartClimSettingsCache.put(address, climSettings);
            }

            return climSettings;
        }
    }

    public static ISmartLiteSettings getSmartLiteSettings(SmartDevice device) {
        Check.Argument.isNotNull(device, "device");

        return getSmartLiteSettings(device.getAddress());
    }

    public static ISmartLiteSettings getSmartLiteSettings(String address) {
        Check.Argument.isNotNull(address, "address");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            address = getKey(address);

            SmartLiteSettings liteSettings = SmartSettingsProvider.mSmartLiteSettingsCache.get(address);

            if(liteSettings == null) {
                liteSettings = createSmartLiteSettings(address);
                SmartSettingsProvider.mSmartLiteSettingsCache.put(address, liteSettings);
            }

            return liteSettings;
        }
    }

    public static ISmartGroupSettings getSmartGroupSettings(SmartDeviceGroup<?> group) {
        Check.Argument.isNotNull(group, "group");

        return getSmartGroupSettings(group.getDeviceType(), group.getId());
    }

    public static ISmartGroupSettings getSmartGroupSettings(SmartDeviceType groupType, String groupId) {
        Check.Argument.isNotNull(groupType, "groupType");
        Check.Argument.isNotNull(groupId, "groupId");

        ISmartGroupSettings result;

        // Only light groups have settings; every other group type throws.
        switch (groupType) {
            case SMART_LITE:
                result = getSmartLiteGroupSettings(groupId);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unsupported group type %s.", groupType));
        }

        return result;
    }

    public static ISmartLiteGroupSettings getSmartLiteGroupSettings(SmartDeviceGroup<?> group) {
        Check.Argument.isNotNull(group, "group");

        return getSmartLiteGroupSettings(group.getId());
    }

    public static ISmartLiteGroupSettings getSmartLiteGroupSettings(String groupId) {
        Check.Argument.isNotNull(groupId, "groupId");

        synchronized (SmartSettingsProvider.mSyncRoot) {
            // Unlike device lookups, groupId is used as is, so an id containing colons keeps them
            // in both the cache key and the preferences name.
            SmartLiteGroupSettings liteGroupSettings = SmartSettingsProvider.mSmartLiteGroupSettingsCache.get(groupId);

            if(liteGroupSettings == null) {
                liteGroupSettings = createSmartLiteGroupSettings(groupId);
                SmartSettingsProvider.mSmartLiteGroupSettingsCache.put(groupId, liteGroupSettings);
            }

            return liteGroupSettings;
        }
    }

    /**
     * Routes door sensors into the shared sensor cache, tagged SMART_DOOR only if this call
     * creates the entry.
     */
    private static ISmartBaseSensorSettings getSmartDoorSettings(String address) {
        return getSmartBaseSensorSettings(SmartDeviceType.SMART_DOOR,address);
    }

    private static ISmartBaseSensorSettings getSmartMotionSettings(String address) {
        return getSmartBaseSensorSettings(SmartDeviceType.SMART_MOTION,address);
    }

    private static SmartPlugSettings createSmartPlugSettings(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SmartPlugSettings(createSharedPreferencesSettingsPersister(key));
    }

    private static SmartWatSettings createSmartWatSettings(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SmartWatSettings(createSharedPreferencesSettingsPersister(key));
    }

    private static SmartBaseSensorSettings createBaseSmartSensorSettings(SmartDeviceType deviceType, String key) {
        Check.Argument.isNotNull(key, "key");
        return new SmartBaseSensorSettings(deviceType,createSharedPreferencesSettingsPersister(key));
    }

    private static SmartClimSettings createSmartClimSettings(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SmartClimSettings(createSharedPreferencesSettingsPersister(key));
    }

    private static SmartLiteSettings createSmartLiteSettings(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SmartLiteSettings(createSharedPreferencesSettingsPersister(key));
    }

    private static SmartLiteGroupSettings createSmartLiteGroupSettings(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SmartLiteGroupSettings(createSharedPreferencesSettingsPersister(key));
    }

    /**
     * Each call opens preferences named by key in private mode. Every device type uses the
     * normalised address as that name, so settings of different types for one address read and
     * write the same preferences file.
     */
    private static ISettingsPersister createSharedPreferencesSettingsPersister(String key) {
        Check.Argument.isNotNull(key, "key");

        return new SharedPreferencesSettingsPersister(com.lorriro.smartpad.Application.getInstance().getSharedPreferences(key, Context.MODE_PRIVATE));
    }

    /**
     * Strips every colon, so "12:34:56:78:9A:BC" becomes "123456789ABC"; other characters and
     * letter case are left unchanged.
     */
    private static String getKey(String address) {
        Check.Argument.isNotNull(address, "address");

        return address.replace(":", "");
    }
}
