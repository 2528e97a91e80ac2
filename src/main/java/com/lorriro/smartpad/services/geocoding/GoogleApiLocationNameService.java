/*
 * Turns location fixes into a place name and pushes each new name to registered
 * LocationNameListener objects. Adding the first listener subscribes LocationListenerHelper to the
 * current LocationService, and removing the last one unsubscribes it. Each fix goes through
 * setLocation. A lookup runs only when the fix is more than 1000 m from the point of the previous
 * lookup. The lookup uses the platform Geocoder when one exists, or an HTTP geocoding request in
 * GeocodeLocationTask otherwise. Either path ends in setLocationName, which stores the name and
 * notifies a copy of the listener list only when the name actually differs.
 */
package com.lorriro.smartpad.services.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.services.location.LocationListener;
import com.lorriro.smartpad.services.location.LocationService;
import com.lorriro.smartpad.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class GoogleApiLocationNameService implements ILocationNameService {
    private static final String TAG = Debug.getClassTag( GoogleApiLocationNameService.class );

    /**
     * Null when Geocoder.isPresent() reported no backend at construction; setLocation then always
     * takes the GeocodeLocationTask path, and this choice is never revisited.
     */
    private final Geocoder mGeocoder;
    private final List<LocationNameListener> mListeners;
    private final LocationListenerHelper mListenerHelper;
    /**
     * The fix that last started a lookup, not the latest fix received, so the 1000 m threshold is
     * measured from the point of the previous lookup rather than accumulated step by step.
     */
    private Location mLastLocation;
    /**
     * Stays null until a lookup yields a name; getLocationName returns it as is.
     */
    private String mLocationName;

    public GoogleApiLocationNameService( Context context ) {
        mGeocoder = Geocoder.isPresent() ? new Geocoder( context ) : null;
        mListeners = new ArrayList<LocationNameListener>();
        mListenerHelper = new LocationListenerHelper();
        mLastLocation = null;
        mLocationName = null;
    }

    @Override
    public String getLocationName() {
        return mLocationName;
    }

    @Override
    public void addLocationNameListener( LocationNameListener listener ) {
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
                // Subscribes only on the 0 to 1 transition, so the single helper is registered
                // with LocationService exactly once however many name listeners exist.
                startListening();
            }
        }
    }

    @Override
    public void removeLocationNameListener( LocationNameListener listener ) {
        Log.d( TAG, "removeLocationNameListener" );
        if ( listener == null ) {
            throw new IllegalArgumentException( "listener is missing." );
        }
        synchronized ( mListeners ) {
            // jesli nie ma go na liscie to konczymy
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
        // Uses whatever instance LocationService holds at this moment; with the default
        // NullLocationService, no fixes arrive and the name never changes.
        LocationService.getInstance().addLocationListener( mListenerHelper );
    }

    private void stopListening() {
        Log.d( TAG, "stopListening" );
        LocationService.getInstance().removeLocationListener( mListenerHelper );
    }

    private void setLocationName( String locationName ) {
        // tylko jesli nazwa sie zmienila
        if ( mLocationName == null ? (locationName != null) : !mLocationName.equals( locationName ) ) {
            // zapamietujemy nazwe lokalizacji
            mLocationName = locationName;

            // pobieramy kopie listenerow
            List<LocationNameListener> listeners;
            // Listeners are called on a copy taken under the lock, so a callback may add or remove
            // listeners without breaking the loop and without holding mListeners.
            synchronized ( mListeners ) {
                listeners = new ArrayList<LocationNameListener>( mListeners );
            }
            // rozsylamy nazwe do listenerow
            for ( LocationNameListener listener : listeners ) {
                listener.onLocationNameChanged( mLocationName );
            }
        }
    }

    private void setLocation( Location location ) {
        // jesli nie bylo poprzedniej lokalizacji lub przesunieto sie o ponad 1000m
        if ( ( mLastLocation == null ) || !( mLastLocation.distanceTo( location ) <= 1000 ) ) {
            // zapamietanie nowej lokalizacji
            mLastLocation = location;

            try {
                if (mGeocoder != null) {
                    // Runs synchronously on the thread that delivered the fix and asks for at most
                    // 10 addresses. The first address with a non-null locality sets the name; if
                    // none has one, the name is kept.
                    final List<Address> addresses = mGeocoder.getFromLocation( location.getLatitude(), location.getLongitude(), 10 );
                    for (final Address address : addresses) {
                        final String city = address.getLocality();
                        if (city != null) {
                            setLocationName(city);
                            break;
                        }
                    }
                } else {
                    // Without a Geocoder, the lookup moves to a background task and the name
                    // arrives later in onPostExecute.
                    new GeocodeLocationTask().execute(location);
                }
            } catch ( Exception exception ) {
                // mLastLocation is already updated, so a failed lookup is not retried until the
                // device moves another 1000 m.
                Log.e( TAG, "An exception occurred when resolving location name.", exception );
            }
        }
    }

    @Override
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Fetches geocoding JSON over HTTP off the main thread, then extracts a locality or country
     * name from it in onPostExecute.
     */
    private class GeocodeLocationTask extends AsyncTask<Location, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground( Location... locations ) {
            JSONObject json = null;
            try {
                // The loop returns after the first request, so only locations[0] is resolved.
                for ( int i = 0; i < locations.length; ++i ) {
                    final Location location = locations[i];
                    // The default locale's country code is passed as the last format argument for
                    // the request URL.
                    final String locale = Locale.getDefault().getCountry();
                    final String apiKey = "YOUR_API_KEY";
                    final String url = String.format(Locale.ENGLISH, Application.getInstance().getString(R.string.address_geocoding_service),
                            apiKey,
                            location.getLatitude(), location.getLongitude(), locale );
                    // klucz nie trafia do logow
                    Log.i( TAG, String.format( "Resolving location name: %s", url.replace( apiKey, "***" ) ) );
                    // On any exception the method falls through and returns null, which
                    // onPostExecute treats as no result.
                    json = HttpUtils.getJSONResponseFromUrl( url );
                    return json;
                }
            } catch ( Exception exception ) {
                Log.e( TAG, "An exception occurred when resolving location name.", exception );
            }
            return json;
        }

        @Override
        protected void onPostExecute( JSONObject json ) {
            try {
                if ( json != null ) {
                    final JSONArray results = json.getJSONArray( "results" );
                    if ( results.length() != 0 ) {
                        // Scans results, then components, then types in order, and stops at the
                        // first component typed "locality" or "country". Example: if result 0
                        // lists a country component before a later result's locality, the country
                        // name wins.
                        for ( int i = 0; i < results.length(); ++i ) {
                            final JSONObject firstResult = results.getJSONObject(i);
                            final JSONArray addressComponents = firstResult.getJSONArray("address_components");
                            for ( int j = 0; j < addressComponents.length(); ++j ) {
                                final JSONObject firstAddressComponent = addressComponents.getJSONObject(j);
                                final JSONArray types = firstAddressComponent.getJSONArray("types");
                                for ( int k = 0; k < types.length(); ++k ) {
                                    if ( "locality".equals( types.get(k) ) ) {
                                        setLocationName( firstAddressComponent.getString( "long_name" ) );
                                        return;
                                    }
                                    else if ( "country".equals( types.get(k) ) ) {
                                        setLocationName( firstAddressComponent.getString( "long_name" ) );
                                        return;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.i( TAG, "No location name returned" );
                    }
                }
            } catch ( Exception exception ) {
                // Unlike the background step, failures here, such as a missing "results" array,
                // are shown to the user through MessagePresenter instead of only being logged.
                MessagePresenter.getInstance().showException( exception );
            }
        }
    }

    /**
     * A single instance is kept in mListenerHelper, so stopListening removes the same object that
     * startListening registered.
     */
    private class LocationListenerHelper implements LocationListener {
        @Override
        public void onLocationChanged( Location location ) {
            setLocation( location );
        }
    }
}
