/*
 * Contract for a service that exposes a place name and notifies listeners when it changes.
 */
package com.lorriro.smartpad.services.geocoding;

import android.location.Location;

public interface ILocationNameService {
    String getLocationName();
    void addLocationNameListener( LocationNameListener listener );
    void removeLocationNameListener( LocationNameListener listener );
    Location getLastLocation();
}
