/*
 * No-op ILocationService: both getters return null, and listener registration does nothing, so no
 * fixes are ever delivered and no argument is rejected.
 */
package com.lorriro.smartpad.services.location;

import android.location.Location;

public final class NullLocationService implements ILocationService {
    public static final NullLocationService Instance = new NullLocationService();

    private NullLocationService() {}

    @Override
    public Location getLastKnownLocation() {
        return null;
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public void addLocationListener(LocationListener listener) {}

    @Override
    public void removeLocationListener( LocationListener listener ) {}
}
