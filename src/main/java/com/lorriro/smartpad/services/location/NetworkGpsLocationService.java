/*
 * Wraps the Android LocationManager and forwards only improving fixes to app listeners. Adding the
 * first listener registers LocationListenerHelper with the network and GPS providers, whichever
 * exist, and removing the last one unregisters it. Each incoming fix is compared with the stored
 * best fix by isBetterLocation. An accepted fix is stored and passed to a snapshot of the
 * listeners. getLastKnownLocation applies the same rule to the cached fixes of both providers. The
 * constructor throws if context is null or the LocationManager is missing.
 */
package com.lorriro.smartpad.services.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class NetworkGpsLocationService implements ILocationService {
    private static final String TAG = Debug.getClassTag( NetworkGpsLocationService.class );

    /**
     * 120000 ms, the age gap beyond which time alone decides whether a fix is better.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private final LocationManager mLocationManager;
    private final List<LocationListener> mListeners;
    private final LocationListenerHelper mListenerHelper;
    /**
     * Best fix accepted so far; it is not cleared by stopListening, so after a restart new fixes
     * are judged against it until they are over two minutes newer.
     */
    private Location mLocation;
    private final boolean mNetworkProviderSupported;
    private final boolean mGpsProviderSupported;

    public NetworkGpsLocationService( Context context ) {
        if ( context == null ) {
            throw new IllegalArgumentException( "context is missing." );
        }
        mLocationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
        if ( mLocationManager == null ) {
            throw new UnsupportedOperationException( "location manager not found." );
        }
        mListeners = new ArrayList<LocationListener>();
        mListenerHelper = new LocationListenerHelper();
        mLocation = null;
        // Provider availability is checked once here; providers added or removed later are not
        // picked up.
        mNetworkProviderSupported = mLocationManager.getProvider( LocationManager.NETWORK_PROVIDER ) != null;
        mGpsProviderSupported = mLocationManager.getProvider( LocationManager.GPS_PROVIDER ) != null;
    }

    @Override
    public Location getLastKnownLocation() {
        // najpierw patrzymy na gpsa
        Location location = null;
        // GPS is read first; a network fix replaces it only if isBetterLocation prefers it, and a
        // missing GPS fix lets any network fix win. The result is null when neither provider has a
        // cached fix.
        if ( mGpsProviderSupported ) {
            location = mLocationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
        }

        // potem sprawdzamy lokalizacje z sieci
        if ( mNetworkProviderSupported ) {
            Location networkLocation = mLocationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
            if ( networkLocation != null ) {
                if ( isBetterLocation( location, networkLocation ) ) {
                    location = networkLocation;
                }
            }
        }
        return location;
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    private void setLocation( Location location ) {
        if ( location == null ) {
            // Null fixes are only logged; mLocation and the listeners are left unchanged.
            Log.d( TAG, "setLocation(null)" );
        } else {
            // The log prints longitude before latitude, followed by accuracy.
            Log.d( TAG, String.format("setLocation (%s, %f, %f, %f)", location.getProvider(), location.getLongitude(), location.getLatitude(), location.getAccuracy()) );
            // Compares against mLocation, so a fix can be dropped even when it is the only recent
            // report from its provider.
            if (isBetterLocation(location)) {
                Log.d(TAG, "better location found");
                // zapamietanie lokalizacji
                mLocation = location;

                // pobieramy kopie listenerow
                List<LocationListener> listeners;
                synchronized (mListeners) {
                    // Listeners are called on a copy made under the lock, so callbacks may add or
                    // remove listeners safely.
                    listeners = new ArrayList<LocationListener>(mListeners);
                }
                // rozsylamy lokalizacje do listenerow
                for (LocationListener listener : listeners) {
                    listener.onLocationChanged(location);
                }
            }
        }
    }

    @Override
    public void addLocationListener( LocationListener listener ) {
        Log.d( TAG, "addLocationListener" );
        if ( listener == null ) {
            throw new IllegalArgumentException( "listener is missing." );
        }
        synchronized ( mListeners ) {
            // jesli juz go dodano to nie dodajemy go tu
            if ( mListeners.contains( listener )) {
                throw new IllegalArgumentException( "listener already added." );
            }
            // dodanie do listy listenerow
            mListeners.add( listener );
            // jesli to pierwszy listener to wlaczamy nasluch na lokalizacje
            if ( 1 == mListeners.size() ) {
                // Registers with the platform only on the first listener, so providers are not
                // subscribed twice.
                startListening();
            }
        }
    }

    @Override
    public void removeLocationListener( LocationListener listener ) {
        Log.d( TAG, "removeLocationListener" );
        if ( listener == null ) {
            throw new IllegalArgumentException( "listener is missing." );
        }
        synchronized ( mListeners ) {
            // jesli nie ma go na liscie to zglaszamy blad
            if ( !mListeners.remove( listener ) ) {
                throw new IllegalArgumentException( "listener not added before." );
            }
            // jesli brak listenerow to zatrzymujemy nasluch lokalizacji
            if ( 0 == mListeners.size() ) {
                stopListening();
            }
        }
    }

    private void startListening() {
        Log.d( TAG, "startListening" );

        if ( mNetworkProviderSupported ) {
            // A minimum time and distance of zero request every update. This overload delivers
            // callbacks on the Looper of the thread that adds the first listener.
            mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mListenerHelper );
        }
        if ( mGpsProviderSupported ) {
            mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mListenerHelper );
        }
    }

    private void stopListening() {
        Log.d( TAG, "stopListening" );
        // One call removes the helper from both providers.
        mLocationManager.removeUpdates( mListenerHelper );
    }

    private boolean isBetterLocation( Location location ) {
        return isBetterLocation( mLocation, location );
    }

    /**
     * Ranks fixes by age first, then by accuracy. A fix over two minutes newer always wins, and
     * one over two minutes older always loses. Inside that window a more accurate fix wins even if
     * it is older, so mLocation can move back in time. A newer fix that is not less accurate also
     * wins.
     */
    private static boolean isBetterLocation( Location prevLocation, Location location ) {
        boolean isBetter;
        if ( null == prevLocation ) {
            // lokalizacji nie bylo to zapamietujemy bez sprawdzania
            isBetter = true;
        } else {
            // porownanie czasu udostepnienia nowej lokalizacji z ostatnia
            final long timeDelta = location.getTime() - prevLocation.getTime();
            // podmiana odkad minely 2 minuty
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            // jesli nadal jest nowa to brak potrzeby dalszego sprawdzania lokalizacji
            if ( isSignificantlyNewer ) {
                isBetter = true;
            } else {
                // czy lokalizacja jest starsza o ponad 2 minuty?
                boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
                // jesli tak to nie jest lepsza
                if ( isSignificantlyOlder ) {
                    isBetter = false;
                } else {
                    // czy lokalizacja jest nowsza?
                    boolean isNewer = timeDelta > 0;

                    // czy ostatnia jest mniej dokladna?
                    final int accuracyDelta = (int) (location.getAccuracy() - prevLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    // Example: previous fix 10 m, new fix 150 m, 30 s newer. The delta of 140 is
                    // not above 200, so the new fix is accepted only if both come from the same
                    // provider.
                    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                    // czy obie pochodza od tego samego dostawcy
                    boolean isFromSameProvider = isSameProvider( location.getProvider(), prevLocation.getProvider() );

                    // nowa lokalizacja jest lepsza jesli jest dokladniejsza
                    isBetter = isMoreAccurate ||
                    // lub jesli jest nowsza i nie mniej dokladna
                            ((isNewer && !isLessAccurate) ||
                    // lub jesli jest nowsza, mniej dokladna o najwyzej 200 i od tego samego dostawcy
                            (isNewer && !isSignificantlyLessAccurate && isFromSameProvider));
                }
            }
        }
        return isBetter;
    }

    /**
     * Null-safe equality: two null provider names count as the same provider.
     */
    private static boolean isSameProvider( String provider1, String provider2 ) {
        if ( provider1 == null ) {
            return provider2 == null;
        }
        return provider1.equals( provider2 );
    }

    private class LocationListenerHelper implements android.location.LocationListener {


        /**
         * Status and enable or disable events are ignored, so disabling a provider leaves
         * mLocation as it was.
         */
        @Override
        public void onStatusChanged( String provider, int status, Bundle extras ) {
        }

        @Override
        public void onProviderEnabled( String provider ) {
        }

        @Override
        public void onProviderDisabled( String provider ) {
        }

        @Override
        public void onLocationChanged( Location location ) {
            setLocation( location );
        }
    }
}
