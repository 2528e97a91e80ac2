/*
 * Drives the home list against simulated devices. Rows follow readings that the sims change,
 * remove-with-undo and drag reorder persist across a restart, and the row switch writes the plug's
 * relay. assertOrder checks that row names appear in a given order in the screen text.
 */
package com.lorriro.smartpad.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.devices.DeviceTest;

import org.junit.Test;

import host.ble.SimClim;
import host.ble.SimPlug;

/** J8, J10, J11: the home list's live state, remove with undo and reorder, the row's on/off switch. */
public class HomeListTest extends DeviceTest {

    @Test
    public void eachRowShowsItsDevicesLiveStateAndFollowsIt() {
        startLocal();
        SimPlug plug = (SimPlug) add("plug", "Kitchen");
        SimClim clim = (SimClim) add("clim", "Bedroom");
        waitFor("21.5°C", 40);
        assertShows(waitFor("48%", 40), "21.0°C");

        // The readings change on the sims after the first values show, and the rows must pick them
        // up without any user action.
        plug.setTemperature(23.4f);
        clim.setHumidity(55);
        waitFor("23.4°C", 35);
        waitFor("55%", 35);
    }

    @Test
    public void removeWithUndoAndReorderAreKept() {
        startLocal();
        add("lite", "Desk");
        add("clim", "Bedroom");
        add("lite", "Porch");
        assertShows(run("swipe left Desk"), "Desk removed", "Undo");
        // Undo puts Desk back at the end of the list, not in its old first place.
        assertOrder(run("tap Undo", "wait 1"), "Bedroom", "Porch", "Desk");
        assertOrder(run("drag Desk onto Bedroom"), "Desk", "Bedroom", "Porch");

        // Once the undo bar's time has passed the removal is final, which the restart then
        // confirms.
        String home = run("swipe left Porch", "wait 6");
        assertFalse(home, home.contains("Undo"));
        home = restart();
        assertOrder(home, "Desk", "Bedroom");
        assertFalse(home, home.contains("Porch"));
    }

    @Test
    public void theRowSwitchTurnsThePlugOnAndOff() {
        startLocal();
        SimPlug plug = (SimPlug) add("plug", "Kitchen");
        waitFor("21.5°C", 40);
        run("tap @id/switch_icon", "wait 2");
        assertTrue(plug.isRelayOn());
        assertFalse(plug.isConnected());
        run("tap @id/switch_icon", "wait 2");
        assertFalse(plug.isRelayOn());

        // With the plug gone the tap must give up: after the wait no "Connecting" remains and the
        // relay stays off.
        plug.switchOff();
        String home = run("tap @id/switch_icon", "wait 6");
        assertFalse(home, home.contains("Connecting"));
        assertFalse(plug.isRelayOn());
    }

    /**
     * Finds each name as a row line, either "  name\n" or a row with a tag, "  name [", searching
     * only past the previous match; at starts at -1, so the first search begins at 0. For Desk,
     * Bedroom, a Desk at offset 40 makes the Bedroom search start at 41, and a missing name gives
     * -1, which is not greater than at and fails.
     */
    private static void assertOrder(String screen, String... names) {
        int at = -1;
        for (String name : names) {
            int next = screen.indexOf("  " + name + "\n", at + 1);
            if (next < 0) {
                next = screen.indexOf("  " + name + " [", at + 1);
            }
            assertTrue(name + " after the one before it in:\n" + screen, next > at);
            at = next;
        }
    }
}
