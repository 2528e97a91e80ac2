/*
 * Shows local weather (temperature, humidity, status icon) and the current location name for a
 * SmartClim screen, and keeps both current while the fragment is resumed. onResume looks up the
 * views, registers one listener with each of two singleton services, LocalWeatherService and
 * LocationNameService, and then paints the values those services already hold. onPause unregisters
 * both listeners. Each listener callback is posted to mHandler, so the views are only touched from
 * the handler's thread. The two listener fields are the only state shared between resume and
 * pause, and they let the remove methods find the instance that was registered.
 */
package com.lorriro.smartpad.fragments.control.clim;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.services.geocoding.LocationNameListener;
import com.lorriro.smartpad.services.geocoding.LocationNameService;
import com.lorriro.smartpad.services.weather.ILocalWeatherService;
import com.lorriro.smartpad.services.weather.LocalWeather;
import com.lorriro.smartpad.services.weather.LocalWeatherListener;
import com.lorriro.smartpad.services.weather.LocalWeatherService;
import com.lorriro.smartpad.services.weather.WeatherStatus;
import com.lorriro.smartpad.settings.ISmartPadSettings;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.HumidityUtils;
import com.lorriro.smartpad.utils.TemperatureUtils;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class LocalWeatherFragment extends SmartDeviceFragment<SmartClim>
{
    private static final String                       TAG = Debug.getClassTag(LocalWeatherFragment.class);

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs the fragment; every view update coming from a service callback is posted through
     * it.
     */
    private final Handler                             mHandler            = new Handler();
    /**
     * Last listener registered with LocalWeatherService, kept so removeLocalWeatherListener can
     * unregister that same instance.
     */
    private LocalWeatherListener                      mLocalWeatherListener;
    private LocationNameListener                      mLocationNameListener;

    public static LocalWeatherFragment newInstance(String address)
    {
        LocalWeatherFragment f = new LocalWeatherFragment();

        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");

        super.onPause();

        // Unregistering on pause stops the services from calling back into views that are no
        // longer on screen; onResume registers fresh listeners.
        removeLocationNameListener();
        removeLocalWeatherListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.smart_clim_local_weather_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");

        super.onResume();

        // Views are looked up again on each resume, and the new listeners capture these references
        // rather than ones from an earlier view.
        View view = getView();

        setupWeather(view);
        setupLocation(view);
    }

    private void setupLocation(View view)
    {
        final TextView locationView = (TextView) view.findViewById(R.id.smart_clim_local_weather_fragment_location);

        // Clearing any earlier listener first keeps a repeated setup from leaving a second
        // registration alive in the service.
        removeLocationNameListener();
        addLocationNameListener(new LocationNameListener()
        {
            @Override
            public void onLocationNameChanged(final String locationName)
            {
                try
                {
                    // The service may call this from any thread, so the label update is deferred
                    // to mHandler's thread.
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                showLocation(locationView, locationName);
                            }
                            catch (Exception exception)
                            {
                                MessagePresenter.getInstance().showException(exception);
                            }
                        }
                    });
                }
                catch (Exception exception)
                {
                    // A failure to post is reported the same way as a failure while showing,
                    // instead of being thrown back into the service's notification code.
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Paints the name the service already has, so the label is filled before the first change
        // arrives; null shows the missing-location text.
        showLocation(locationView, LocationNameService.getInstance().getLocationName());
    }

    private void removeLocationNameListener()
    {
        // Only unregisters when something was registered; the field is not cleared, so a second
        // call passes the same listener to the service again.
        if(mLocationNameListener != null)
            LocationNameService.getInstance().removeLocationNameListener(mLocationNameListener);
    }

    private void addLocationNameListener(LocationNameListener locationNameListener)
    {
        mLocationNameListener = locationNameListener;
        LocationNameService.getInstance().addLocationNameListener(mLocationNameListener);

    }

    /**
     * A null location means no name is known yet and shows a fixed placeholder string instead of
     * an empty label.
     */
    private void showLocation(
            TextView locationView,
            String location)
    {
        if (location == null)
            locationView.setText(R.string.smart_clim_local_weather_fragment_location_missing);
        else
            locationView.setText(location);
    }

    private void setupWeather(View view)
    {
        final TextView temperatureView = (TextView) view.findViewById(R.id.smart_clim_local_weather_fragment_temperature_value);
        final TextView humidityView = (TextView) view.findViewById(R.id.smart_clim_local_weather_fragment_humidity_value);
        final ImageView statusView = (ImageView) view.findViewById(R.id.smart_clim_local_weather_fragment_status);
        ILocalWeatherService localWeatherService = LocalWeatherService.getInstance();
        // Fetched once per setup and captured by the listener, so every later update during this
        // resume reads its temperature unit from this settings object.
        final ISmartPadSettings settings = SmartSettingsProvider.getSmartPadSettings();

        removeLocalWeatherListener();
        addLocalWeatherListener(new LocalWeatherListener()
        {
            @Override
            public void onLocalWeatherChanged(final LocalWeather localWeather)
            {
                try
                {
                    mHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                showWeather(temperatureView, humidityView, statusView, settings, localWeather);
                            }
                            catch (Exception exception)
                            {
                                MessagePresenter.getInstance().showException(exception);
                            }
                        }
                    });
                }
                catch (Exception exception)
                {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Initial paint from the service's current value; null here shows the placeholders and
        // hides the icon until a first reading arrives.
        showWeather(temperatureView, humidityView, statusView, settings, localWeatherService.getLocalWeather());
    }

    private void removeLocalWeatherListener()
    {
        if(mLocalWeatherListener != null)
            LocalWeatherService.getInstance().removeLocalWeatherListener(mLocalWeatherListener);
    }

    private void addLocalWeatherListener(LocalWeatherListener localWeatherListener)
    {
        mLocalWeatherListener = localWeatherListener;
        LocalWeatherService.getInstance().addLocalWeatherListener(mLocalWeatherListener);
    }

    private void showWeather(
            TextView temperatureView,
            TextView humidityView,
            ImageView statusView,
            ISmartPadSettings settings,
            LocalWeather localWeather)
    {
        // Null weather blanks all three views: placeholder texts and an INVISIBLE icon, which
        // keeps its layout space so the labels do not shift when data appears.
        if(localWeather == null)
        {
            temperatureView.setText(R.string.temperature_missing);
            humidityView.setText(R.string.humidity_missing);
            statusView.setVisibility(View.INVISIBLE);
        }
        else
        {
            // The reading is treated as Celsius and formatted in whichever unit the settings
            // select.
            temperatureView.setText(TemperatureUtils.getTemperatureStringFromCelsius(localWeather.getTemperature(), settings.getTemperatureUnit()));
            humidityView.setText(HumidityUtils.getHumidityString(localWeather.getHumidity()));
            statusView.setImageResource(getStatusResource(localWeather.getStatus()));
            // Visibility is restored here because the null branch may have hidden the icon on an
            // earlier update.
            statusView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps each WeatherStatus value to the icon drawable carrying the same name.
     */
    private int getStatusResource(WeatherStatus status)
    {
        switch (status)
        {
            case SUN:
                return R.drawable.weather_01_sun;
            case NIGHT:
                return R.drawable.weather_02_night;
            case CLOUD:
                return R.drawable.weather_03_cloud;
            case RAIN:
                return R.drawable.weather_04_rain;
            case SNOW:
                return R.drawable.weather_05_snow;
            case HAIL:
                return R.drawable.weather_06_hail;
            case LIGHT_RAIN:
                return R.drawable.weather_07_light_rain;
            case LIGHTNING:
                return R.drawable.weather_08_lightning;
            case SLEET:
                return R.drawable.weather_09_sleet;
            case RAIN_LIGHTNING:
                return R.drawable.weather_10_rain_lightning;
            case FOG:
                return R.drawable.weather_11_fog;
            case WIND:
                return R.drawable.weather_12_wind;
            case RAIN_HAIL:
                return R.drawable.weather_13_rain_hail;
            case SUNNY_LIGHTNING:
                return R.drawable.weather_14_sunny_lightning;
            case NIGHT_RAIN:
                return R.drawable.weather_15_night_rain;
            case NIGHT_SNOW:
                return R.drawable.weather_16_night_snow;
            case NIGHT_CLOUDS:
                return R.drawable.weather_17_night_clouds;
            case NIGHT_LIGHTNING:
                return R.drawable.weather_18_night_lightning;
            case SUNNY_CLOUDS:
                return R.drawable.weather_19_sunny_clouds;
            case SUNNY_SNOW:
                return R.drawable.weather_20_sunny_snow;
            case SUNNY_RAIN:
                return R.drawable.weather_21_sunny_rain;
        }

        return -1;
    }
}
