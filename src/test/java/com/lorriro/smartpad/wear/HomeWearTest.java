package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import host.ble.SimClim;
import host.ble.SimLite;

/** W1: the home list of known devices with their live state; removing one. */
public class HomeWearTest extends WearTest {

    @Test
    public void homeListKeepsTheDevicesShowsTheirStateAndRemovesOne() {
        start();
        add("lite Desk");
        SimClim hall = (SimClim) add("clim Hall");
        restart();
        assertShows(host.screen(), "HomeWearFragment", "Desk", "On / Mono", "Hall", "21.0°C / 48%");

        hall.setTemperature(23.5f);
        assertShows(run("wait 2"), "23.5°C / 48%");

        // a press on the first row's icon puts Desk in remove state, a tap on it removes it
        assertShows(run("longtap @id/item_icon"), "Delete");
        String home = run("tap @id/item_icon");
        assertFalse(home, home.contains("Desk"));
        home = restart();
        assertShows(home, "Hall");
        assertFalse(home, home.contains("Desk"));
    }

    @Test
    public void removeStateEndsWithTheDevicesNextStateAndATapInItRemovesTheRow() {
        start();
        SimLite desk = (SimLite) add("lite Desk");
        add("clim Hall");

        run("longtap @id/item_icon");
        desk.setOn(false);
        String home = run("wait 2");
        assertShows(home, "Desk", "Off / Mono");
        assertFalse(home, home.contains("Delete"));

        run("longtap @id/item_icon");
        home = run("tap Delete");
        assertFalse(home, home.contains("Desk"));
        assertShows(home, "Hall", "Add device");
    }
}
