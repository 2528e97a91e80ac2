package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.ble.SimPlug;

/** W3: a plug's relay on and off from its Wear screen. */
public class PlugWearTest extends WearTest {

    /** A plug added in pairing mode and bonded, as the pairing dialog asks. */
    private SimPlug addBondedPlug() {
        SimPlug plug = (SimPlug) add("plug Kitchen pairing");
        run("tap Kitchen", "tap Pair", "wait 2");
        return plug;
    }

    @Test
    public void theRelayGoesOnAndOffAndTheHomeRowFollows() {
        start();
        SimPlug plug = addBondedPlug();
        assertShows(run("tap Kitchen", "wait 2"), "SmartPlugMainWearFragment", "On / off");
        run("tap @id/power_button", "wait 1");
        assertTrue(plug.isRelayOn());

        // a right swipe goes back home, where every device is disconnected
        assertShows(run("swipe right", "wait 3"), "HomeWearFragment", "Kitchen", "On / 21.5°C");
        assertFalse(plug.isConnected());

        run("tap Kitchen", "wait 2", "tap @id/power_button", "wait 1");
        assertFalse(plug.isRelayOn());
    }

    @Test
    public void aPlugLostWhileItsScreenIsOpenReturnsHome() {
        start();
        SimPlug plug = addBondedPlug();
        run("tap Kitchen", "wait 2");
        plug.switchOff();
        assertShows(run("wait 3"), "HomeWearFragment", "Kitchen");
    }
}
