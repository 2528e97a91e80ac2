package com.lorriro.smartpad.clim;

import static org.junit.Assert.assertEquals;

import com.lorriro.smartpad.R;

import org.junit.Test;

import host.web.LocalServers;
import host.web.WeatherServer;

/** J24: the local weather and the place name below the SmartClim history, for the phone's position. */
public class LocalWeatherTest extends ClimTest {

    @Test
    public void localWeatherAndPlaceNameOfThePhonesPosition() {
        addClim("Clim1");
        LocalServers.weather().setWeather(52.2297, 21.0122, 12.3, 70, 741);
        assertShows(run("tap @id/device_icon", "wait 5"), "LocalWeatherFragment", "Location unknown", "--");

        assertShows(run("location 52.2297 21.0122", "wait 5"), "Warsaw", "12.3°C", "70%");
        assertEquals(R.drawable.weather_11_fog, drawable(R.id.smart_clim_local_weather_fragment_status));

        run("back", "menu Settings", "tap Fahrenheit (°F)", "back");
        assertShows(run("tap @id/device_icon", "wait 5"), "Warsaw", "54.1°F", "70%");
    }

    @Test
    public void withoutNetworkNothingShowsAndLaterFixesRefreshByDistance() {
        addClim("Clim1");
        WeatherServer weather = LocalServers.weather();
        weather.setWeather(50.0647, 19.9450, 5.0, 80, 800);
        weather.setWeather(49.8, 19.9450, -2.5, 90, 800);
        run("tap @id/device_icon", "wait 5", "network off");
        assertShows(run("location 50.0647 19.9450", "wait 5"), "Location unknown", "--");

        // the weather is asked again at the next fix; the name only once the phone is over 1 km from the failed one
        run("network on");
        assertShows(run("location 50.0647 19.9450", "wait 5"), "Location unknown", "5.0°C", "80%");
        assertShows(run("location 50.02 19.9450", "wait 5"), "Kraków", "5.0°C");
        assertEquals(1, weather.getRequests().size());
        // over 10 km from the last weather: asked again
        assertShows(run("location 49.8 19.9450", "wait 5"), "-2.5°C", "90%");
        assertEquals(2, weather.getRequests().size());
    }
}
