/*
 * Checks the discover list and pairing with simulated devices. An added device drops off the list,
 * and a plug shows a pairing prompt. A plug whose bond the phone lost must pair again, which
 * succeeds only once the plug is in pairing mode. forgottenPlug clears the bond on the phone's
 * side through the Robolectric shadow of the plug's BluetoothDevice.
 */
package com.lorriro.smartpad.devices;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import host.ble.SimulatedBle;
import host.ble.SimulatedDevice;

/** J9: discover and add devices; a plug pairs first, and a plug that lost its bond asks again. */
public class DiscoverDeviceTest extends DeviceTest {

    @Test
    public void findsTwoKindsAddsOneAndThePlugAsksToPair() {
        startLocal();
        run("device clim Bedroom", "device plug Kitchen");
        assertShows(run("tap Add device", "wait 2"), "Bedroom / ", "Kitchen / ");
        assertShows(run("tap Bedroom"), "HomeFragment", "Bedroom");

        String found = run("tap Add device", "wait 2");
        // Bedroom was already added, so a second scan must not list it.
        assertFalse(found, found.contains("Bedroom / "));
        assertShows(run("tap Kitchen"), "Pair with Kitchen");
        SimulatedDevice plug = SimulatedBle.find("Kitchen");
        // Kitchen was switched on without pairing mode; putting it into pairing mode before
        // tapping Pair lets the bond succeed.
        assertShows(run("device plug Kitchen pairing", "tap Pair", "wait 3"), "HomeFragment", "Bedroom", "Kitchen");
        assertTrue(plug.isBonded());

        assertShows(restart(), "Bedroom", "Kitchen");
    }

    @Test
    public void aPlugThatLostItsBondPairsOnlyInPairingMode() {
        startLocal();
        SimulatedDevice plug = forgottenPlug();
        assertShows(run("tap @id/device_icon", "wait 2"), "Pair with Kitchen");
        // Outside pairing mode the Pair attempt fails and the prompt stays.
        assertShows(run("tap Pair", "wait 2"), "Pair with Kitchen");
        assertFalse(plug.isBonded());

        run("device plug Kitchen pairing");
        assertShows(run("tap Pair") + run("wait 1"), "toast: Device paired");
        assertTrue(plug.isBonded());
    }

    @Test
    public void cancellingThePairingRemovesThePlug() {
        startLocal();
        forgottenPlug();
        assertShows(run("tap @id/device_icon", "wait 2"), "Pair with Kitchen");
        String home = run("tap Cancel", "wait 1");
        // Cancel removes the plug, so its name is gone from the home list.
        assertFalse(home, home.contains("Kitchen"));
    }

    /** A paired plug that the user then forgets in the phone's Bluetooth settings. */
    private SimulatedDevice forgottenPlug() {
        SimulatedDevice plug = add("plug", "Kitchen");
        ShadowBluetoothDevice bond = Shadow.extract(plug.getBluetoothDevice());
        bond.setBondState(BluetoothDevice.BOND_NONE);
        run("wait 1");
        return plug;
    }
}
