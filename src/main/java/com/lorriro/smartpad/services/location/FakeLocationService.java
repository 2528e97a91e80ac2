/*
 * Simulates a location source for testing by delivering one preset fix after a delay. Adding the
 * first listener posts HelperRunnable to the given Handler after delayMillis. When it runs, it
 * makes the preset the last known location and passes it once to every registered listener.
 * Removing the last listener cancels a post that has not run yet. Because the runnable never
 * reposts itself, each start delivers at most one fix.
 */
package com.lorriro.smartpad.services.location;

import android.location.Location;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class FakeLocationService implements ILocationService {
    private static final String TAG = Debug.getClassTag( FakeLocationService.class );

    /**
     * Preset fixes with provider "Fake", meant as constructor arguments for lastKnownLocation or
     * location.
     */
    public static final Location LOCATION_WARSAW = new Location( "Fake" );
    static {
        LOCATION_WARSAW.setLatitude( 52.22977 );
        LOCATION_WARSAW.setLongitude( 21.01178 );
    }

    public static final Location LOCATION_PARIS = new Location( "Fake" );
    static {
        LOCATION_PARIS.setLatitude( 48.85341 );
        LOCATION_PARIS.setLongitude( 2.3488 );
    }

    public static final Location LOCATION_LONDON = new Location( "Fake" );
    static {
        LOCATION_LONDON.setLatitude( 51.50853 );
        LOCATION_LONDON.setLongitude( -0.12574 );
    }

    private final Handler mHandler;
    private final HelperRunnable mHelperRunnable;
    private final long mDelayMillis;
    /**
     * Starts as the constructor value and is replaced by mLocation when HelperRunnable fires.
     */
    private Location mLastKnownLocation;
    private final Location mLocation;
    private final Set<LocationListener> mListeners;

    public FakeLocationService( Handler handler, Location location ) {
        // The same object serves as both the initial last known fix and the fix that is delivered.
        this( handler, location, location );
    }

    public FakeLocationService( Handler handler, Location lastKnownLocation, Location location ) {
        // Default delay is 15000 ms, so a listener added at time 0 hears the fix at 15 s.
        this( handler, lastKnownLocation, location, 15000 );
    }

    public FakeLocationService( Handler handler, Location lastKnownLocation, Location location, long delayMillis ) {
        Check.Argument.isNotNull( handler, "handler" );
        // Zero is allowed and means the fix is delivered as soon as the Handler runs it.
        Check.Argument.isNotNegative( delayMillis, "delayMillis" );

        mHandler = handler;
        mHelperRunnable = new HelperRunnable();
        mDelayMillis = delayMillis;
        mLastKnownLocation = lastKnownLocation;
        mLocation = location;
        mListeners = new HashSet<LocationListener>();
    }

    @Override
    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public void addLocationListener( LocationListener listener ) {
        Check.Argument.isNotNull( listener, "listener" );
        synchronized ( mListeners ) {
            if ( mListeners.contains( listener ) ) {
                throw new IllegalArgumentException( "listener already added." );
            }
            mListeners.add( listener );
            if ( 1 == mListeners.size() ) {
                startListening();
            }
        }
    }

    @Override
    public void removeLocationListener( LocationListener listener ) {
        Check.Argument.isNotNull( listener, "listener" );
        synchronized ( mListeners ) {
            if ( !mListeners.remove( listener ) ) {
                throw new IllegalArgumentException( "listener not added before." );
            }
            if ( 0 == mListeners.size() ) {
                stopListening();
            }
        }
    }

    private void startListening() {
        Log.d( TAG, "startListening" );
        // Example with the default delay: adding a listener at 0 s and removing it at 10 s cancels
        // delivery, while adding it again posts a fresh 15 s delay.
        mHandler.postDelayed( mHelperRunnable, mDelayMillis );
    }

    private void stopListening() {
        Log.d( TAG, "stopListening" );
        mHandler.removeCallbacks( mHelperRunnable );
    }

    private class HelperRunnable implements Runnable {
        @Override
        public void run() {
            // Snapshot taken under the lock so callbacks may add or remove listeners; iteration
            // order over the HashSet is unspecified.
            final Set<LocationListener> listeners = new HashSet<LocationListener>();

            synchronized (mListeners) {
                listeners.addAll(mListeners);
            }
            mLastKnownLocation = mLocation;
            for (LocationListener listener : listeners) {
                listener.onLocationChanged(mLocation);
            }
        }
    }
}
