package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import host.ble.SimClim;

/**
 * W1: the home list of known devices with their live state; removing one. A device in remove state leaves it with
 * its next status (at most every 2 s while it advertises), so the removals here are of devices switched off.
 */
public class HomeWearTest extends WearTest {

    @Test
    public void homeListKeepsTheDevicesShowsTheirStateAndRemovesOne() {
        start();
        add("lite Desk").switchOff();
        SimClim hall = (SimClim) add("clim Hall");
        restart();
        hall.setTemperature(23.5f);
        assertShows(run("wait 2"), "HomeWearFragment", "Desk", "Hall", "23.5°C / 48%");

        // a press on the first row's icon puts Desk in remove state, a tap on the row then removes it
        assertShows(run("longtap @id/item_icon"), "Delete");
        String home = run("tap Delete");
        assertFalse(home, home.contains("Desk"));
        home = restart();
        assertShows(home, "Hall");
        assertFalse(home, home.contains("Desk"));
    }

    @Test
    public void aTapOnTheIconRemovesAndTheNextStatusEndsTheRemoveState() {
        start();
        add("lite Desk").switchOff();
        add("clim Hall").switchOff();
        restart();

        run("longtap @id/item_icon");
        String home = run("tap @id/item_icon");
        assertFalse(home, home.contains("Desk"));

        assertShows(run("longtap @id/item_icon"), "Delete");
        home = run("device clim Hall", "wait 2");
        assertShows(home, "Hall", "21.0°C / 48%");
        assertFalse(home, home.contains("Delete"));
    }
}
