package com.lorriro.smartpad.services.weather;

/**
 * Null instance of weather service. This instance does not provide any sensible weather data.
 */
public final class NullLocalWeatherService implements ILocalWeatherService {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final NullLocalWeatherService Instance = new NullLocalWeatherService();

    private NullLocalWeatherService() {}

    @Override
    public LocalWeather getLocalWeather() {
        // Always null, so callers must handle a missing weather. Listeners are never called.
        return null;
    }

    @Override
    public void addLocalWeatherListener(LocalWeatherListener listener) {
        // does not do anything.
    }

    @Override
    public void removeLocalWeatherListener(LocalWeatherListener listener) {
        // does not do anything.
    }
}
