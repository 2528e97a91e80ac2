package com.lorriro.smartpad.services.weather;

/**
 * Interface for services which provide current {@link LocalWeather}.
 * @see LocalWeather
 * @see LocalWeatherListener
 */
public interface ILocalWeatherService {

    /**
     * Gets current local weather.
     * @return Current local weather.
     */
    LocalWeather getLocalWeather();

    /**
     * Adds local weather listener.
     * @param listener Listener to be added.
     */
    void addLocalWeatherListener(LocalWeatherListener listener);

    /**
     * Removes local weather listener.
     * @param listener Listener to be removed.
     */
    void removeLocalWeatherListener(LocalWeatherListener listener);
}
