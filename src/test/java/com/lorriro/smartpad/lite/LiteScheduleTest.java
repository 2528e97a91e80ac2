/*
 * Sets a second-version lite's wake-up time and timer from its settings, then resets them and
 * turns on sleep mode, checking each step on the SimLite. The lite's mode follows: 2 after a
 * wake-up time and 0 after the reset. The manual switch shows in manual mode but not in timer
 * mode.
 */
package com.lorriro.smartpad.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.ble.SimLite;

/** J21: wake-up time, on/off timer, reset and sleep mode; the second version's control modes follow them. */
public class LiteScheduleTest extends LiteTest {

    @Test
    public void wakeUpTimerResetAndSleepReachTheLite() {
        startLocal();
        SimLite lite = addLite("lite2", "Bedside");
        // The first visit lets the lite connect, so its version is read before the settings open.
        run("tap @id/device_icon", "wait 3", "back", "wait 2");
        open();
        run("menu @id/smart_lite_menu_settings", "wait 1");

        run("tap @id/smart_lite_settings_fragment_wake_up", "wait 1",
                "type @id/edit_wake_up_fragment_hour 07", "type @id/edit_wake_up_fragment_minute 30",
                "tap Save", "wait 1");
        assertArrayEquals(new int[]{7, 30}, lite.getWakeUp());
        assertEquals(2, lite.getMode());

        String settings = run("tap @id/smart_lite_settings_fragment_timer", "wait 1",
                "type @id/edit_timer_fragment_on_hour 18", "type @id/edit_timer_fragment_on_minute 15",
                "type @id/edit_timer_fragment_off_hour 23", "type @id/edit_timer_fragment_off_minute 45",
                "tap Save", "wait 1");
        assertArrayEquals(new int[]{18, 15, 23, 45}, lite.getTimer());
        // The settings screen lists the saved times in HH:MM form.
        assertShows(settings, "07:30", "18:15", "23:45");

        // timer mode: no manual switch
        assertFalse(run("menu Control mode", "wait 1").contains("@id/switch_icon"));

        run("menu @id/smart_lite_menu_settings", "wait 1", "tap Reset timers", "wait 1");
        // The reset zeroes all four timer values and clears the wake-up time to null.
        assertArrayEquals(new int[4], lite.getTimer());
        assertNull(lite.getWakeUp());
        assertEquals(0, lite.getMode());

        // manual mode: the switch turns the light off
        run("menu Control mode", "wait 1", "tap @id/switch_icon", "wait 1");
        assertFalse(lite.isOn());

        // Choosing Sleep mode alone changes nothing on the lite; the confirmation's Turn on is
        // what sets it.
        run("menu @id/smart_lite_menu_settings", "wait 1", "tap Sleep mode");
        assertFalse(lite.isSleepMode());
        run("tap Turn on", "wait 1");
        assertTrue(lite.isSleepMode());
    }
}
