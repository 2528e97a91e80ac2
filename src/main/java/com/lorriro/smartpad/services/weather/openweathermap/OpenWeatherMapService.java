/*
 * Supplies local weather by fetching weather JSON over HTTP for the current coordinates. The first
 * added weather listener subscribes to the location service, and removing the last one
 * unsubscribes. Each location update reaches setLocation, which starts at most one
 * OpenWeatherMapTask at a time, and only when the position moved over 10 km or an hour passed
 * since the last successful refresh. The task fetches off the UI thread. onPostExecute builds a
 * LocalWeather, notifies listeners if it changed, and records the location and time used for
 * throttling.
 */
package com.lorriro.smartpad.services.weather.openweathermap;

import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.services.location.LocationListener;
import com.lorriro.smartpad.services.location.LocationService;
import com.lorriro.smartpad.services.weather.ILocalWeatherService;
import com.lorriro.smartpad.services.weather.LocalWeather;
import com.lorriro.smartpad.services.weather.LocalWeatherListener;
import com.lorriro.smartpad.services.weather.WeatherStatus;
import com.lorriro.smartpad.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * Implementation of weather service which returning weather data fetched from OpenWeatherMap site.
 * @see ILocalWeatherService
 * @see com.lorriro.smartpad.services.weather.LocalWeatherListener
 */
public class OpenWeatherMapService implements ILocalWeatherService {

    private static final String TAG = Debug.getClassTag(OpenWeatherMapService.class);

    // weather report is refreshed no often than every hour.
    private static final long WEATHER_REFRESH_INTERVAL = DateUtils.HOUR_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;

    /**
     * Guarded by synchronizing on itself; nulls and duplicates are rejected, so each listener is
     * notified once per change.
     */
    private final List<LocalWeatherListener> mListeners = new ArrayList<>();
    /**
     * One instance is used for both adding and removing, so the removal matches the earlier
     * registration.
     */
    private final LocationListenerHelper mListenerHelper = new LocationListenerHelper();

    /**
     * Set by setLocation and cleared once the request ends, fails to start or is skipped.
     */
    private boolean mRefreshing = false;
    /**
     * Holds the location and time of the last successful refresh only; a failed fetch leaves them
     * unchanged, so the next location update tries again.
     */
    private Location mLastLocation = null;
    private Calendar mLastRefreshTime = null;

    private LocalWeather mLocalWeather = null;

    @Override
    public LocalWeather getLocalWeather() {
        return mLocalWeather;
    }

    @Override
    public void addLocalWeatherListener(LocalWeatherListener listener) {
        Log.d(TAG, "addLocalWeatherListener");
        if (listener == null) {
            throw new IllegalArgumentException("listener is missing.");
        }
        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                throw new IllegalArgumentException("listener already added.");
            }
            mListeners.add(listener);
            // Location updates are needed only while someone listens; the first listener starts
            // them and removing the last one stops them.
            if (mListeners.size() == 1) {
                startListening();
            }
        }
    }

    @Override
    public void removeLocalWeatherListener(LocalWeatherListener listener) {
        Log.d(TAG, "removeLocalWeatherListener");
        if (listener == null) {
            throw new IllegalArgumentException("listener is missing.");
        }
        synchronized (mListeners) {
            if (!mListeners.remove(listener)) {
                throw new IllegalArgumentException("listener not added before.");
            }
            if (mListeners.size() == 0) {
                stopListening();
            }
        }
    }

    private void startListening() {
        Log.d(TAG, "startListening");
        LocationService.getInstance().addLocationListener(mListenerHelper);
    }

    private void stopListening() {
        Log.d(TAG, "stopListening");
        LocationService.getInstance().removeLocationListener(mListenerHelper);
    }

    private void setLocalWeather(LocalWeather localWeather) {
        Log.d(TAG, String.format("setLocalWeather (%s)", localWeather == null ? "null" : localWeather.toString()));
        // Listeners are notified only when the new value differs by equals, or when it goes from
        // null to a value.
        if (mLocalWeather == null ? localWeather != null : !mLocalWeather.equals(localWeather)) {
            mLocalWeather = localWeather;
            final List<LocalWeatherListener> listeners;
            synchronized (mListeners) {
                // A copy is taken under the lock, so listeners run without holding it and may add
                // or remove listeners during the callback.
                listeners = new ArrayList<LocalWeatherListener>(mListeners);
            }
            for (LocalWeatherListener listener : listeners) {
                listener.onLocalWeatherChanged(mLocalWeather);
            }
        }
    }

    private void setLocation(Location location) {
        Log.d(TAG, "setLocation");
        // An update that arrives while a request is in flight is dropped, not queued.
        if (mRefreshing) {
            // prevents spamming with requests.
            return;
        }
        mRefreshing = true;

        Calendar currentTime = Calendar.getInstance();
        // distanceTo returns metres, so a move over 10 km forces a refresh; otherwise the stored
        // 3600 seconds are turned back into milliseconds. Example: 30 minutes after the last
        // refresh and 2 km away, both tests fail and the update is skipped.
        if (mLastLocation != null && mLastLocation.distanceTo(location) > 10000) {
            // location changed more than 10 km from previous refresh.
        } else if (mLastLocation == null || mLastRefreshTime == null ||
            mLastRefreshTime.getTimeInMillis() + WEATHER_REFRESH_INTERVAL * DateUtils.SECOND_IN_MILLIS <=
            currentTime.getTimeInMillis()) {
            // no previous refresh, or weather not refreshed recently.
        } else {
            // A skipped update must clear the flag, or no later update could start a request.
            mRefreshing = false;
            return;
        }

        try {
            OpenWeatherMapTask task = new OpenWeatherMapTask(location, currentTime);
            task.execute();

        } catch (Exception ex) {
            Log.e(TAG, "An exception occurred when resolving location weather.", ex);
            mRefreshing = false;
        }
    }

    private class OpenWeatherMapTask extends AsyncTask<Void, Void, JSONObject> {

        private final Location mLocation;
        private final Calendar mRefreshTime;

        public OpenWeatherMapTask(Location location, Calendar refreshTime) {
            if (location == null) {
                throw new IllegalArgumentException("location is missing.");
            }
            if (refreshTime == null) {
                throw new IllegalArgumentException("refreshTime is missing.");
            }
            mLocation = location;
            mRefreshTime = refreshTime;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject response = null;
            try {
                // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates whatever
                // the device locale.
                String url = String.format(Locale.ENGLISH, Application.getInstance().getString(R.string.address_weather_service), mLocation.getLatitude(), mLocation.getLongitude());
                response = HttpUtils.getJSONResponseFromUrl(url);
            } catch (Exception ex) {
                Log.e(TAG, "An exception occurred when resolving location name.", ex);
            }
            // Null on any failure; onPostExecute then only clears the refreshing flag.
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            try {
                if (response == null) {
                    mRefreshing = false;
                } else {
                    JSONObject main = response.getJSONObject("main");

                    // A missing key, or a humidity outside 0 to 100 rejected by LocalWeather,
                    // throws and is reported by the catch below.
                    LocalWeather newLocalWeather = new LocalWeather(
                        (float)Math.round(main.getDouble("temp") * 10.0) / 10, // rounds "22.8422222222222" to "22.8".
                        (float)Math.round(main.getDouble("humidity")), // rounds "69.7" to "70".
                        getStatus(response)
                    );
                    setLocalWeather(newLocalWeather);

                    mLastLocation = mLocation;
                    mLastRefreshTime = mRefreshTime;
                    mRefreshing = false;
                }
            } catch (Exception e) {
                MessagePresenter.getInstance().showException(e);
                mRefreshing = false;
            }
        }

        private boolean isDaytime(JSONObject response) throws JSONException {
            JSONObject sys = response.getJSONObject("sys");
            // Sunrise and sunset arrive in seconds and are scaled to milliseconds to compare with
            // the device clock; both bounds count as daytime.
            long sunrise = sys.getLong("sunrise") * DateUtils.SECOND_IN_MILLIS;
            long sunset = sys.getLong("sunset") * DateUtils.SECOND_IN_MILLIS;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            return sunrise <= currentTime && currentTime <= sunset;
        }

        private WeatherStatus getStatus(JSONObject response) throws JSONException {
            // Evaluated first, so a missing "sys" object throws even when the weather array is
            // empty.
            boolean day = isDaytime(response);

            JSONArray weather = response.getJSONArray("weather");
            // An empty array yields SUN whether it is day or night.
            if (weather.length() == 0) {
                return WeatherStatus.SUN;
            }
            int code = weather.getJSONObject(0).getInt("id");

            return getStatus(day, code);
        }

        /**
         * Checks run in order and the first match wins: 210 gives LIGHTNING rather than
         * RAIN_LIGHTNING, and 500 gives SUNNY_RAIN before the 501 to 531 range is tried.
         */
        private WeatherStatus getStatus(boolean day, int code) {

            // maps OpenWeatherMap condition codes to weather status.

            if (code == 200 || code == 210) {
                return day ? WeatherStatus.LIGHTNING : WeatherStatus.NIGHT_LIGHTNING;
            }
            if (code >= 201 && code <= 232) {
                return day ? WeatherStatus.RAIN_LIGHTNING : WeatherStatus.NIGHT_LIGHTNING;
            }
            if (code == 500 || (code >= 300 && code <= 301)) {
                return day ? WeatherStatus.SUNNY_RAIN : WeatherStatus.NIGHT_RAIN;
            }
            if (code >= 302 && code <= 311) {
                return day ? WeatherStatus.LIGHT_RAIN : WeatherStatus.NIGHT_RAIN;
            }
            if ((code >= 501 && code <= 531) || (code >= 312 && code <= 321)) {
                return day ? WeatherStatus.RAIN : WeatherStatus.NIGHT_RAIN;
            }
            if (code == 600) {
                return day ? WeatherStatus.SUNNY_SNOW : WeatherStatus.NIGHT_SNOW;
            }
            if (code >= 601 && code <= 602) {
                return day ? WeatherStatus.SNOW : WeatherStatus.NIGHT_SNOW;
            }
            // This case and the fog, hail and wind cases return the same status by day and by
            // night.
            if (code >= 611 && code <= 622) {
                return WeatherStatus.SLEET;
            }
            if (code == 701 || code == 721 || code == 741) {
                return WeatherStatus.FOG;
            }
            if (code == 906) {
                return WeatherStatus.HAIL;
            }
            if (code >= 800 && code <= 801) {
                return day ? WeatherStatus.SUN : WeatherStatus.NIGHT;
            }
            if (code >= 802 && code <= 803) {
                return day ? WeatherStatus.SUNNY_CLOUDS : WeatherStatus.NIGHT_CLOUDS;
            }
            if (code == 804) {
                return day ? WeatherStatus.CLOUD : WeatherStatus.NIGHT_CLOUDS;
            }
            if ((code >= 900 && code <= 902) || code == 905 || (code >= 956 && code <= 962)) {
                return WeatherStatus.WIND;
            }
            // Any unmatched code, e.g. 781, falls back to SUN by day and NIGHT by night.
            return day ? WeatherStatus.SUN : WeatherStatus.NIGHT;
        }
    }

    private class LocationListenerHelper implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }
    }
}
