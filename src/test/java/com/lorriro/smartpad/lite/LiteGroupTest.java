/*
 * Builds a group of three lites from the home list and checks that power, colour, wake-up and
 * timer, set once on the group screen, land on every member. The group is made from the first
 * lite's settings. Each remaining lite is then opened as the first home row and added to it.
 */
package com.lorriro.smartpad.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.ui.ColorPickerView;

import org.junit.Test;

import host.ble.SimLite;

/** J22: a group of two lites, a third added, opened from the home list: every member gets each command. */
public class LiteGroupTest extends LiteTest {

    @Test
    public void groupCommandsReachEveryMember() {
        startLocal();
        SimLite[] lites = {addLite("lite", "Hall 1"), addLite("lite", "Hall 2"), addLite("lite2", "Hall 3")};

        open();
        run("menu @id/smart_lite_menu_settings", "wait 1", "tap Create group", "tap @id/local_pool_fragment_button", "wait 1");
        // the grouped lite leaves the home list: the next lite is the first one there
        for (String name : new String[]{"Hall 2", "Hall 3"}) {
            assertShows(open(), name);
            // Each added lite leaves the home list as well, so after both passes no single-device
            // row remains.
            run("menu @id/smart_lite_menu_settings", "wait 1", "tap Add to group", "tap Hall 1 group", "wait 1");
        }
        String home = host.getLastOutput();
        assertShows(home, "Hall 1 group");
        assertFalse(home, home.contains("@id/device_icon"));

        for (SimLite lite : lites) {
            // All members are switched off on the sims, so the group's power tap must turn each
            // one on.
            lite.setOn(false);
        }
        assertShows(run("tap @id/group_icon", "wait 3"), "Hall 1 group", "Music");
        run("tap @id/control_smart_lite_fragment_power_on_off", "wait 1", "tap Colour", "wait 1",
                "touch @id/color_picker 0.5 0.1", "wait 1");
        // The picker's own colour is kept to compare each member's colour with.
        int picked = ((ColorPickerView) host.getActivity().findViewById(R.id.color_picker)).getColor();

        run("menu @id/smart_lite_group_menu_settings", "wait 1", "tap @id/smart_lite_settings_fragment_wake_up", "wait 1",
                "type @id/edit_group_wake_up_fragment_hour 06", "type @id/edit_group_wake_up_fragment_minute 45",
                "tap Save", "wait 1");
        for (SimLite lite : lites) {
            assertArrayEquals(new int[]{6, 45}, lite.getWakeUp());
        }
        run("tap @id/smart_lite_settings_fragment_timer", "wait 1",
                "type @id/edit_group_timer_fragment_on_hour 20", "type @id/edit_group_timer_fragment_off_hour 23",
                "type @id/edit_group_timer_fragment_off_minute 30", "tap Save", "wait 1");

        for (SimLite lite : lites) {
            assertTrue(lite.getName(), lite.isOn());
            assertFalse(lite.isWhite());
            assertEquals(picked, lite.getColor());
            // The on minute was never typed, so it reaches the lites as 0 beside 20, 23 and 30.
            assertArrayEquals(new int[]{20, 0, 23, 30}, lite.getTimer());
        }
    }
}
