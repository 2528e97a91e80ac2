/*
 * Static holder for the app-wide ILocationNameService; getInstance never returns null, and
 * setInstance(null) restores the no-op fallback.
 */
package com.lorriro.smartpad.services.geocoding;

public final class LocationNameService {
    private static ILocationNameService mInstance = null;

    private LocationNameService() {
    }

    public static ILocationNameService getInstance() {
        return mInstance != null ? mInstance : NullLocationNameService.Instance;
    }

    public static void setInstance( ILocationNameService instance ) {
        mInstance = instance;
    }
}
