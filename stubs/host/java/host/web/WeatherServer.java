/*
 * Stand-in for the OpenWeatherMap current-weather service that OpenWeatherMapService asks through
 * the URL format in the string resource address_weather_service:
 * GET /data/2.5/weather?mode=json&units=metric&lat=LAT&lon=LON&APPID=KEY. It answers the JSON
 * fields the app reads (main.temp, main.humidity, weather[0].id, sys.sunrise, sys.sunset, all
 * seconds in UTC) plus coord. The weather of a place is worked out from its coordinates (rounded to
 * 0.01 degree: a temperature falling with latitude, a humidity and a condition code picked from the
 * coordinates; sunrise and sunset from the sun's position on today's date) and then kept, so the
 * same place keeps the same weather; a test can set a place's weather with setWeather.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServer extends LocalServer {

    public static final int PORT = 18082;
    public static final String PATH = "/data/2.5/weather";

    private static final int[] CONDITIONS = {800, 801, 802, 803, 804, 500, 501, 300, 211, 701, 200, 600};

    /** "lat,lon" rounded to 0.01 -> {temperature in Celsius, humidity %, condition id} */
    private final Map<String, double[]> mWeather = new HashMap<String, double[]>();
    private final List<String> mRequests = new ArrayList<String>();

    public WeatherServer(int port) {
        super(port);
    }

    /** Sets the weather of the place around lat/lon (the same 0.01 degree square). */
    public synchronized void setWeather(double lat, double lon, double celsius, int humidity, int conditionId) {
        mWeather.put(key(lat, lon), new double[] {celsius, humidity, conditionId});
    }

    /** {temperature in Celsius, humidity %, condition id} of the place, worked out if not asked yet. */
    public synchronized double[] getWeather(double lat, double lon) {
        return weather(lat, lon).clone();
    }

    /** Query strings of the requests received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        synchronized (this) {
            mRequests.add(exchange.getRequestURI().getRawQuery());
        }
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"Internal error\"}");
            return;
        }
        Map<String, String> query = query(exchange);
        String key = query.containsKey("APPID") ? query.get("APPID") : query.get("appid");
        if (key == null || key.isEmpty()) {
            send(exchange, 401, "application/json", "{\"cod\":401,\"message\":\"Invalid API key.\"}");
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        double[] weather;
        synchronized (this) {
            weather = weather(lat, lon).clone();
        }
        String units = query.get("units");
        double temp = weather[0];
        if ("imperial".equals(units)) {
            temp = temp * 9 / 5 + 32;
        } else if (!"metric".equals(units)) {
            temp = temp + 273.15;
        }
        long[] sun = sunriseSunset(lat, lon);
        int id = (int) weather[2];
        try {
            JSONObject reply = new JSONObject();
            reply.put("coord", new JSONObject().put("lon", lon).put("lat", lat));
            reply.put("weather", new JSONArray().put(new JSONObject().put("id", id)
                    .put("main", main(id)).put("description", description(id))));
            reply.put("main", new JSONObject().put("temp", Math.round(temp * 100) / 100.0)
                    .put("pressure", 1013).put("humidity", (int) weather[1]));
            reply.put("dt", System.currentTimeMillis() / 1000);
            reply.put("sys", new JSONObject().put("sunrise", sun[0]).put("sunset", sun[1]));
            reply.put("cod", 200);
            send(exchange, 200, "application/json; charset=utf-8", reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private double[] weather(double lat, double lon) {
        String key = key(lat, lon);
        double[] weather = mWeather.get(key);
        if (weather == null) {
            long la = Math.round(lat * 100);
            long lo = Math.round(lon * 100);
            int h = (int) Math.floorMod(la * 7919 + lo * 104729, 1000L);
            double celsius = 28 - 0.5 * Math.abs(la / 100.0) + 4 * Math.sin(Math.toRadians(lo / 100.0)) + (h % 50) / 10.0 - 2.5;
            celsius = Math.round(celsius * 100) / 100.0;
            int humidity = 35 + h % 60;
            int id = CONDITIONS[h % CONDITIONS.length];
            if (celsius < 0 && id >= 300 && id < 600) {
                id = 601;
            } else if (celsius > 5 && id == 600) {
                id = 500;
            }
            weather = new double[] {celsius, humidity, id};
            mWeather.put(key, weather);
        }
        return weather;
    }

    private static String key(double lat, double lon) {
        return Math.round(lat * 100) + "," + Math.round(lon * 100);
    }

    /** Today's (UTC) sunrise and sunset at the place, in seconds since 1970. */
    static long[] sunriseSunset(double lat, double lon) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis() / 1000;
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (dayOfYear + 10)));
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
        double halfDayHours = cosH <= -1 ? 12 : cosH >= 1 ? 0 : Math.toDegrees(Math.acos(cosH)) / 15;
        double noonHours = 12 - lon / 15;
        return new long[] {midnight + Math.round((noonHours - halfDayHours) * 3600),
                midnight + Math.round((noonHours + halfDayHours) * 3600)};
    }

    private static String main(int id) {
        if (id >= 200 && id < 300) {
            return "Thunderstorm";
        } else if (id >= 300 && id < 400) {
            return "Drizzle";
        } else if (id >= 500 && id < 600) {
            return "Rain";
        } else if (id >= 600 && id < 700) {
            return "Snow";
        } else if (id >= 700 && id < 800) {
            return "Mist";
        } else if (id == 800) {
            return "Clear";
        }
        return "Clouds";
    }

    private static String description(int id) {
        switch (id) {
            case 200: return "thunderstorm with light rain";
            case 211: return "thunderstorm";
            case 300: return "light intensity drizzle";
            case 500: return "light rain";
            case 501: return "moderate rain";
            case 600: return "light snow";
            case 601: return "snow";
            case 701: return "mist";
            case 800: return "clear sky";
            case 801: return "few clouds";
            case 802: return "scattered clouds";
            case 803: return "broken clouds";
            case 804: return "overcast clouds";
            default: return main(id).toLowerCase(Locale.ENGLISH);
        }
    }
}
