/*
 * Callback receiving each newly resolved, changed location name.
 */
package com.lorriro.smartpad.services.geocoding;

public interface LocationNameListener {
    public void onLocationNameChanged( String locationName );
}
