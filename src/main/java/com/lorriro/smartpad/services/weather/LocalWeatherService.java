package com.lorriro.smartpad.services.weather;

/**
 * Encapsulation of weather service which provides current local weather.
 * @see ILocalWeatherService
 * @see LocalWeatherListener
 */
public final class LocalWeatherService {

    private static ILocalWeatherService mInstance = null;

    private LocalWeatherService() {
    }

    /**
     * Gets singleton instance of weather service. By default instance of null weather service.
     * @return Singleton instance of weather service.
     * @see NullLocalWeatherService
     */
    public static ILocalWeatherService getInstance() {
        // Never returns null; the null service stands in until one is set.
        return mInstance != null ? mInstance : NullLocalWeatherService.Instance;
    }

    /**
     * Sets instance of weather service.
     * @param service Instance of weather service. Setting {@code null} will reset current service.
     */
    public static void setInstance(ILocalWeatherService service) {
        // Passing null restores the null service, not a null result.
        mInstance = service;
    }
}
