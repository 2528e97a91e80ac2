/*
 * Stand-in for the Google Maps reverse-geocoding service that GoogleApiLocationNameService asks
 * through the URL format in the string resource address_geocoding_service:
 * GET /maps/api/geocode/json?key=KEY&latlng=LAT,LON&language=LANG&result_type=locality. It answers
 * {"results":[{"address_components":[{"long_name","short_name","types"}...],...}],"status":"OK"}:
 * the town of its table nearest to the point if one lies within 50 km (a locality and a country
 * component), else a locality named from the coordinates ("52.23°N 21.01°E"). An answer, once
 * given, is kept for that point (rounded to 0.0001 degree); addTown adds a town to the table.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingServer extends LocalServer {

    public static final int PORT = 18083;
    public static final String PATH = "/maps/api/geocode/json";
    private static final double NEAR_KM = 50;

    /** name, country, country code, lat, lon */
    private final List<Object[]> mTowns = new ArrayList<Object[]>();
    /** point rounded to 0.0001 degree -> reply */
    private final Map<String, String> mAnswers = new HashMap<String, String>();
    private final List<String> mRequests = new ArrayList<String>();

    public GeocodingServer(int port) {
        super(port);
        addTown("Warsaw", "Poland", "PL", 52.2297, 21.0122);
        addTown("Kraków", "Poland", "PL", 50.0647, 19.9450);
        addTown("Łódź", "Poland", "PL", 51.7592, 19.4560);
        addTown("Wrocław", "Poland", "PL", 51.1079, 17.0385);
        addTown("Poznań", "Poland", "PL", 52.4064, 16.9252);
        addTown("Gdańsk", "Poland", "PL", 54.3520, 18.6466);
        addTown("Szczecin", "Poland", "PL", 53.4285, 14.5528);
        addTown("Lublin", "Poland", "PL", 51.2465, 22.5684);
        addTown("Berlin", "Germany", "DE", 52.5200, 13.4050);
        addTown("Prague", "Czechia", "CZ", 50.0755, 14.4378);
        addTown("Vienna", "Austria", "AT", 48.2082, 16.3738);
        addTown("London", "United Kingdom", "GB", 51.5074, -0.1278);
        addTown("Paris", "France", "FR", 48.8566, 2.3522);
        addTown("New York", "United States", "US", 40.7128, -74.0060);
        addTown("San Francisco", "United States", "US", 37.7749, -122.4194);
        addTown("Tokyo", "Japan", "JP", 35.6762, 139.6503);
    }

    public synchronized void addTown(String name, String country, String countryCode, double lat, double lon) {
        mTowns.add(new Object[] {name, country, countryCode, lat, lon});
        mAnswers.clear();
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
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // Only key and latlng are read, so language and result_type are ignored and names come
        // back as stored in the table. The real Geocoding API gives names in the requested
        // language and keeps only results of the requested result_type.
        Map<String, String> query = query(exchange);
        String key = query.get("key");
        // Any non-empty key is accepted here. The real service also answers REQUEST_DENIED for a
        // key it does not recognize.
        if (key == null || key.isEmpty()) {
            send(exchange, 200, "application/json; charset=utf-8",
                    "{\"error_message\":\"You must use an API key.\",\"results\":[],\"status\":\"REQUEST_DENIED\"}");
            return;
        }
        double lat;
        double lon;
        try {
            String[] latlng = query.get("latlng").split(",");
            lat = Double.parseDouble(latlng[0]);
            lon = Double.parseDouble(latlng[1]);
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json; charset=utf-8",
                    "{\"error_message\":\"Invalid request. Invalid 'latlng' parameter.\",\"results\":[],\"status\":\"INVALID_REQUEST\"}");
            return;
        }
        String point = Math.round(lat * 10000) + "," + Math.round(lon * 10000);
        String reply;
        synchronized (this) {
            reply = mAnswers.get(point);
            if (reply == null) {
                reply = answer(lat, lon);
                mAnswers.put(point, reply);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", reply);
    }

    private String answer(double lat, double lon) throws IOException {
        Object[] nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (Object[] town : mTowns) {
            double km = distanceKm(lat, lon, (Double) town[3], (Double) town[4]);
            if (km < nearestKm) {
                nearestKm = km;
                nearest = town;
            }
        }
        try {
            JSONArray components = new JSONArray();
            String formatted;
            double resultLat = lat;
            double resultLon = lon;
            // Every point gets status OK, even one with no table town within 50 km, which gets a
            // locality named from its coordinates. The real service answers ZERO_RESULTS when it
            // finds no result for the point.
            if (nearest != null && nearestKm <= NEAR_KM) {
                components.put(component((String) nearest[0], (String) nearest[0], "locality"));
                components.put(component((String) nearest[1], (String) nearest[2], "country"));
                formatted = nearest[0] + ", " + nearest[1];
                resultLat = (Double) nearest[3];
                resultLon = (Double) nearest[4];
            } else {
                String name = String.format(Locale.ENGLISH, "%.2f°%s %.2f°%s", Math.abs(lat), lat < 0 ? "S" : "N",
                        Math.abs(lon), lon < 0 ? "W" : "E");
                components.put(component(name, name, "locality"));
                formatted = name;
            }
            JSONObject result = new JSONObject()
                    .put("address_components", components)
                    .put("formatted_address", formatted)
                    .put("geometry", new JSONObject().put("location",
                            new JSONObject().put("lat", resultLat).put("lng", resultLon)))
                    .put("types", new JSONArray().put("locality").put("political"));
            return ascii(new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK").toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject component(String longName, String shortName, String type) throws JSONException {
        return new JSONObject().put("long_name", longName).put("short_name", shortName)
                .put("types", new JSONArray().put(type).put("political"));
    }

    /** Writes letters beyond ASCII as JSON escapes, so the reply reads the same in any charset. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c < 128) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
