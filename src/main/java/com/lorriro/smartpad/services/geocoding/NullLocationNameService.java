/*
 * No-op ILocationNameService: getters return null and listener calls silently accept anything,
 * including null or repeated listeners, without throwing or ever notifying.
 */
package com.lorriro.smartpad.services.geocoding;

import android.location.Location;

public class NullLocationNameService implements ILocationNameService {
    public static final NullLocationNameService Instance = new NullLocationNameService();

    private NullLocationNameService() {
    }

    @Override
    public String getLocationName() {
        return null;
    }

    @Override
    public void addLocationNameListener(LocationNameListener listener) {

    }

    @Override
    public void removeLocationNameListener(LocationNameListener listener) {

    }

    @Override
    public Location getLastLocation() {
        return null;
    }
}
