// Stand-in for the Android host / launcher: the phone program. Under Robolectric it starts the app as Android
// does (the Application named by the manifest, then its MAIN/LAUNCHER activity) and runs a user's actions from the
// file named by the system property `actions`; with `-Dscreen=tablet` the phone is a big landscape screen.
package host.start;

import host.ble.HostShadowBluetoothGatt;
import host.ble.SimulatedBle;
import host.web.LocalServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * mvn -B -q test -Dtest=StartPhone -Dsurefire.failIfNoSpecifiedTests=false -Dactions=examples/phone.txt [-Dscreen=tablet]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadowActivity.class, HostShadowToast.class, HostShadowCookieManager.class, HostShadowBluetoothGatt.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPhone {

    /** A big landscape screen: the tablet look (values-sw600dp). */
    public static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    public void start() throws Exception {
        if ("tablet".equals(System.getProperty("screen"))) {
            RuntimeEnvironment.setQualifiers(TABLET);
        }
        Host host = new Host();
        installModules(host);
        host.startLauncher();
        host.runProgram();
    }

    /** The simulated hosts the app talks to are set up before the app starts. */
    static void installModules(Host host) {
        SimulatedBle.install(host);
        LocalServers.install(host);
    }
}
