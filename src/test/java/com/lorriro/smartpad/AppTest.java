package com.lorriro.smartpad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.ble.HostShadowBluetoothGatt;
import host.ble.SimulatedBle;
import host.start.Host;
import host.start.HostShadowActivity;
import host.start.HostShadowCookieManager;
import host.start.HostShadowToast;
import host.web.LocalServers;

/**
 * Base of the job tests: the app starts as the phone program starts it (host.start.StartPhone), with the simulated
 * devices and the local servers up, and is driven by the user's actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadowActivity.class, HostShadowToast.class, HostShadowCookieManager.class, HostShadowBluetoothGatt.class})
public abstract class AppTest {

    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
        SimulatedBle.install(host);
        LocalServers.install(host);
    }

    @After
    public void endProcess() {
        host.endProcess();
        LocalServers.stop();
    }

    /** Starts the launcher and waits out the splash screen. */
    protected String start() {
        host.startLauncher();
        host.idle(4000);
        return host.screen();
    }

    /** The app's process ends and the user starts it again: files and preferences stay. */
    protected String restart() {
        return run("restart", "wait 4");
    }

    /** Runs the actions and returns the screen after the last one; no action may fail. */
    protected String run(String... actions) {
        String out = "";
        for (String action : actions) {
            out = host.run(action);
            assertFalse(out, out.contains("  * error: ") || out.contains("  * app error: ") || out.contains("  * can't: "));
        }
        return out;
    }

    protected static void assertShows(String screen, String... texts) {
        for (String text : texts) {
            assertTrue("expected \"" + text + "\" in:\n" + screen, screen.contains(text));
        }
    }

    /** First start in local mode: the home screen. */
    protected String startLocal() {
        start();
        return run("tap Locally, over Bluetooth", "wait 2");
    }
}
