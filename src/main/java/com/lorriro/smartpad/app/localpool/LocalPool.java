/*
 * Represents a named collection of devices and device groups with an optional latitude/longitude
 * pair and a last-used timestamp, which selectors compare when choosing a pool. Creating a pool
 * and changing its name or location are limited to this package and subclasses, while the member
 * list is exposed directly for editing.
 */
package com.lorriro.smartpad.app.localpool;

import android.util.Pair;

import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.utils.Check;

public class LocalPool {
    private String mName;
    /**
     * Latitude first and longitude second, as GPSLocalPoolSelector reads it; null when the pool
     * has no position, which excludes the pool from distance matching.
     */
    private Pair<Double, Double> mLocation;
    private List<SmartDeviceOrGroup<?>> mDevicesList;
    /**
     * GPSLocalPoolSelector treats a larger value as more recent; the field defaults to 0.
     */
    private long mLastUsed;

    public long getLastUsed() {
        return mLastUsed;
    }

    public void setLastUsed(long mLastUsed) {
        this.mLastUsed = mLastUsed;
    }

    public String getName() {
        return mName;
    }

    protected void setName(String name) {
        mName = name;
    }

    /**
     * The name must be non-null, and the location stays null until setLocation is called.
     */
    protected LocalPool(String nameOfPool) {
        Check.Argument.isNotNull(nameOfPool, "Local pool name");
        mName = nameOfPool;
        mDevicesList = new ArrayList<SmartDeviceOrGroup<?>>();
    }

    /**
     * Returns the live list, so additions and removals made by callers change the pool itself.
     */
    public List<SmartDeviceOrGroup<?>> getDevicesList() {
        return mDevicesList;
    }

    public void clear() {
        mDevicesList.clear();
    }

    public boolean containsDevice(SmartDevice dev) {
        Check.Argument.isNotNull(dev, "device");

        for (SmartDeviceOrGroup<?> sd : mDevicesList) {
            // Only single-device entries are matched, so a device that is in this pool only
            // through a group entry is not found.
            if (sd.getDevice() != null && sd.getDevice().equals(dev)) {
                return true;
            }
        }

        return false;
    }


    public Pair<Double, Double> getLocation() {
        return mLocation;
    }

    protected void setLocation(Pair<Double, Double> location) {
        this.mLocation = location;
    }

}
