/*
 * Watch discovery tests: devices are switched on in the simulation, found through Add device and
 * added from the list, and a plug in pairing mode is bonded through the Pair dialog.
 */
package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.ble.SimulatedBle;
import host.ble.SimulatedDevice;

/** W2: "Add device" discovers for 5 s and adds a lite, a plug and a clim; a plug asks to bond first. */
public class DiscoverWearTest extends WearTest {

    @Test
    public void discoveryAddsAPlugALiteAndAClimAndThePlugBondsFirst() {
        start();
        run("device plug Kitchen pairing", "device lite Desk", "device clim Hall");
        assertShows(run("tap Add device", "wait 1"), "DiscoverWearFragment", "Kitchen", "Desk");
        run("tap Kitchen");

        SimulatedDevice plug = SimulatedBle.find("Kitchen");
        // Tapping the added plug again opens its pairing dialog.
        assertShows(run("tap Kitchen"), "Pair with Kitchen");
        run("tap Pair", "wait 2");
        assertTrue(plug.isBonded());

        String found = run("tap Add device", "wait 1");
        // A plug that is bonded and already added is not offered again.
        assertFalse(found, found.contains("Kitchen"));
        run("tap Desk", "swipe up", "tap Add device", "wait 1", "tap Hall");
        assertShows(run("wait 2"), "HomeWearFragment", "Kitchen", "Off / 21.5°C", "Desk", "On / Mono");
        assertShows(run("swipe up"), "Hall", "21.0°C / 48%");
    }

    @Test
    public void theScanEndsAfterFiveSecondsListsOnlyKnownKindsAndSearchesAgain() {
        start();
        run("device wat Boiler", "device door Front", "device lite Desk");
        // After five seconds the scan has ended; only the lite is listed, and the wat and door
        // kinds are not.
        String found = run("tap Add device", "wait 5");
        assertShows(found, "Desk", "Search again");
        assertFalse(found, found.contains("Boiler") || found.contains("Front"));

        found = run("device clim Hall", "wait 2");
        // A device switched on after the scan ended is not listed until the search runs again.
        assertFalse(found, found.contains("Hall"));
        found = run("tap Search again", "wait 1");
        assertShows(found, "Desk", "Hall");
        // While the scan runs, the Search again button is hidden.
        assertFalse(found, found.contains("Search again"));
    }

    @Test
    public void pairingNeedsThePlugsPairingModeAndCancelRemovesThePlug() {
        start();
        SimulatedDevice plug = add("plug Kitchen");
        run("tap Kitchen", "tap Pair", "wait 2");
        // Without pairing mode, Pair does not bond the plug.
        assertFalse(plug.isBonded());

        assertShows(run("tap Kitchen"), "Pair with Kitchen");
        String home = run("tap Cancel", "wait 1");
        assertFalse(home, home.contains("Kitchen"));
    }
}
