package com.lorriro.smartpad.home;

import static org.junit.Assert.assertFalse;

import com.lorriro.smartpad.devices.DeviceTest;

import org.junit.Test;

/** J33: the active place (local pool), by hand from the action bar or by the phone's position on resume. */
public class ActivePlaceTest extends DeviceTest {

    @Test
    public void theSpinnerSwitchesThePlaceAndAResumeNearAUsedPlaceSwitchesToIt() {
        // Home, the first place, is where the phone is at the first start; Office is 1.1 km north.
        run("location 52.2200 21.0122");
        startLocal();
        run("menu Local pools", "tap Add local pool", "location 52.2297 21.0122", "longtap New pool",
                "type @id/group_name_edit_edit Office", "tap Add pool", "back");
        run("tap Home", "tap Office");
        add("plug", "Kitchen");
        assertShows(host.getLastOutput(), "  Office\n", "Kitchen");
        String home = run("tap Office", "tap Home");
        assertFalse(home, home.contains("Kitchen"));

        // About 44 m from Office: the app switches to it.
        run("location 52.2301 21.0122");
        assertShows(restart(), "  Office\n", "Kitchen");

        // About 56 m from Office: no place is near, the one used last stays.
        run("tap Office", "tap Home", "location 52.2302 21.0122");
        home = restart();
        assertShows(home, "  Home\n");
        assertFalse(home, home.contains("Kitchen"));
    }
}
