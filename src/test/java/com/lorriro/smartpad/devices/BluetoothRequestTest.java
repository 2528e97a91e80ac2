package com.lorriro.smartpad.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.lorriro.smartpad.AppTest;

import org.junit.Test;

/** J7: the app asks to turn Bluetooth on, and leaves when refused while Bluetooth stays off. */
public class BluetoothRequestTest extends AppTest {

    private static final String REQUEST = "SmartPad wants to turn on Bluetooth.";

    @Test
    public void bluetoothOffAtTheStartIsAskedFor() {
        run("bluetooth off");
        start();
        assertShows(run("tap Locally, over Bluetooth"), REQUEST);
        // the home list's scanner has switched the adapter on meanwhile, so a refusal leaves the app running
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        run("tap Deny");
        assertShows(run("device plug Kitchen", "tap Add device", "wait 2"), "DiscoverFragment", "Kitchen");
    }

    @Test
    public void refusedWhileBluetoothIsOffTheAppLeaves() {
        startLocal();
        assertShows(run("bluetooth off"), REQUEST);
        run("tap Allow");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        assertShows(run("bluetooth off"), REQUEST);
        assertShows(run("tap Deny"), "finished MainActivity", "the app has no activity left");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
