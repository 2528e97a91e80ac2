/*
 * Contract for a location source with a cached last fix, a current fix and change listeners.
 */
package com.lorriro.smartpad.services.location;

import android.location.Location;

public interface ILocationService {
    Location getLastKnownLocation();
    Location getLocation();
    void addLocationListener( LocationListener listener );
    void removeLocationListener( LocationListener listener );
}
