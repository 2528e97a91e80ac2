/*
 * Static holder for the app-wide ILocationService; getInstance falls back to NullLocationService,
 * so callers never receive null.
 */
package com.lorriro.smartpad.services.location;

public final class LocationService {
    private static ILocationService mInstance = null;

    private LocationService() {
    }

    public static ILocationService getInstance() {
        return mInstance != null ? mInstance : NullLocationService.Instance;
    }

    public static void setInstance( ILocationService instance ) {
        mInstance = instance;
    }
}
