/*
 * Starts and holds the local stand-ins for the outside hosts the app talks to (see each class): the
 * web portal (18080), the firmware server (18081), the weather service (18082), the geocoding
 * service (18083) and Amazon SNS (18084), all on 127.0.0.1, at the ports the app's settings in
 * res/values/hosts.xml name. A run or test calls install(host) once at its start; tests reach the
 * servers through portal(), sns(), firmware(), weather() and geocoding().
 * Runs take system properties: portal.accounts=user:password:MAC[,...] and firmware.dir=FOLDER.
 */
package host.web;

import java.io.File;

import org.robolectric.shadows.ShadowGeocoder;

import host.start.Host;

public final class LocalServers {

    private static PortalServer sPortal;
    private static SnsServer sSns;
    private static FirmwareServer sFirmware;
    private static WeatherServer sWeather;
    private static GeocodingServer sGeocoding;
    private static boolean sShutdownHook;

    private LocalServers() {
    }

    /**
     * Starts all five servers (stopping those of an earlier install first); while the host's network
     * is off (`network off`) they drop every connection unanswered. They stop with stop(), or when
     * the JVM ends.
     */
    public static synchronized void install(Host host) {
        stop();
        sPortal = new PortalServer(PortalServer.PORT);
        sPortal.addAccounts(System.getProperty(PortalServer.ACCOUNTS_PROPERTY));
        String directory = System.getProperty(FirmwareServer.DIRECTORY_PROPERTY);
        sFirmware = new FirmwareServer(FirmwareServer.PORT, directory == null ? null : new File(directory));
        sWeather = new WeatherServer(WeatherServer.PORT);
        sGeocoding = new GeocodingServer(GeocodingServer.PORT);
        sSns = new SnsServer(SnsServer.PORT);
        for (LocalServer server : new LocalServer[] {sPortal, sFirmware, sWeather, sGeocoding, sSns}) {
            // With the phone's data connection off (`network off`) no server answers.
            server.setReachable(host::isNetworkOn);
        }
        sPortal.start();
        sFirmware.start();
        sWeather.start();
        sGeocoding.start();
        sSns.start();
        // Robolectric's Geocoder answers no address; without it GoogleApiLocationNameService
        // asks the geocoding service over HTTP, as a phone without a geocoder backend does.
        ShadowGeocoder.setIsPresent(false);
        if (!sShutdownHook) {
            sShutdownHook = true;
            Runtime.getRuntime().addShutdownHook(new Thread(LocalServers::stop, "LocalServers stop"));
        }
    }

    /** Stops every server started by install. */
    public static synchronized void stop() {
        for (LocalServer server : new LocalServer[] {sPortal, sFirmware, sWeather, sGeocoding, sSns}) {
            if (server != null) {
                server.stop();
            }
        }
    }

    public static synchronized PortalServer portal() {
        return sPortal;
    }

    public static synchronized SnsServer sns() {
        return sSns;
    }

    public static synchronized FirmwareServer firmware() {
        return sFirmware;
    }

    public static synchronized WeatherServer weather() {
        return sWeather;
    }

    public static synchronized GeocodingServer geocoding() {
        return sGeocoding;
    }
}
