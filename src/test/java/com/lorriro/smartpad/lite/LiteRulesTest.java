/*
 * Checks rules the lite screens rely on. A first-version lite shows no music or control-mode
 * options. A group with a second-version member shows both and sends music only to that member.
 * Sliders reach both ends of their ranges, and the timer refuses equal on and off times.
 */
package com.lorriro.smartpad.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

import host.ble.SimLite;

/** The rules the lite jobs rest on: first vs second version, value bounds, the timer's check, music slots. */
public class LiteRulesTest extends LiteTest {

    @Test
    public void onlySecondVersionMembersTakeMusicAndSlotsCanBeTakenOut() {
        startLocal();
        SimLite first = addLite("lite", "Old");
        SimLite second = addLite("lite2", "New");

        // Opening and leaving the lite once lets it connect, so its version is known before the
        // control screen is checked.
        run("tap @id/device_icon", "wait 3", "back", "wait 2");
        String control = open();
        assertFalse(control, control.contains("Music") || control.contains("Control mode"));

        run("menu @id/smart_lite_menu_settings", "wait 1", "tap Create group", "tap @id/local_pool_fragment_button", "wait 1");
        // With Old now in its group, the first home row is New, which joins Old group.
        run("tap @id/device_icon", "wait 3", "menu @id/smart_lite_menu_settings", "wait 1",
                "tap Add to group", "tap Old group", "wait 1");
        assertShows(run("tap @id/group_icon", "wait 3"), "Music", "Control mode");

        run("tap Music", "wait 1", "tap @id/sequence_color_1", "tap @id/sequence_color_2", "wait 1");
        assertArrayEquals(new int[]{Color.RED, Color.RED}, second.getSequence());
        // Tapping a filled slot again takes it out, leaving one colour.
        run("tap @id/sequence_color_1", "wait 1");
        assertArrayEquals(new int[]{Color.RED}, second.getSequence());
        assertEquals(0, first.getSequence().length);
        assertTrue(first.isWhite());
    }

    @Test
    public void slidersReachBothEndsAndTheTimerNeedsTwoTimes() {
        startLocal();
        SimLite lite = addLite("lite", "Desk");
        open();
        run("slide @id/brightness_seek 0", "slide @id/cct_seek 0", "wait 1");
        assertEquals(0, lite.getBrightness());
        assertEquals(0, lite.getCct());
        run("slide @id/brightness_seek 9", "slide @id/cct_seek 9", "wait 1");
        assertEquals(9, lite.getBrightness());
        assertEquals(9, lite.getCct());

        run("menu @id/smart_lite_menu_settings", "wait 1", "tap @id/smart_lite_settings_fragment_timer", "wait 1",
                "type @id/edit_timer_fragment_on_hour 08", "type @id/edit_timer_fragment_off_hour 08");
        // On 08:00 and off 08:00 are equal, so Save is refused; one more minute, 08:01, lets it
        // through.
        assertShows(host.run("tap Save"), "is disabled");
        run("type @id/edit_timer_fragment_off_minute 01", "tap Save", "wait 1");
        assertArrayEquals(new int[]{8, 0, 8, 1}, lite.getTimer());
    }
}
