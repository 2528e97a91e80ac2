/*
 * Callback receiving each location fix that a location service accepts.
 */
package com.lorriro.smartpad.services.location;

import android.location.Location;

public interface LocationListener {
    public void onLocationChanged( Location location );
}
