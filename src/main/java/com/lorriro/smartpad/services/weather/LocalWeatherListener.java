package com.lorriro.smartpad.services.weather;

/**
 * Interface for entities notified about current local weather.
 */
public interface LocalWeatherListener {

    /**
     * Handles local weather changed event.
     * @param localWeather Current local weather.
     */
    void onLocalWeatherChanged(LocalWeather localWeather);
}
