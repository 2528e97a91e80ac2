package com.lorriro.smartpad.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

import host.ble.SimLite;

/** J20: the second version's music mode: five colours, transition and period, kept after a restart. */
public class LiteMusicTest extends LiteTest {

    @Test
    public void sequenceReachesTheLiteAndIsKeptAfterARestart() {
        startLocal();
        SimLite lite = addLite("lite2", "Disco");
        // the version is read once the lite is connected: the music tab shows from the second visit on
        run("tap @id/device_icon", "wait 3", "back", "wait 2");
        assertShows(open(), "Music");

        run("tap Music", "wait 1");
        for (int slot = 1; slot <= 5; slot++) {
            run("tap @id/sequence_color_" + slot);
        }
        run("slide @id/brightness_seek 80", "tap @id/transition_fade", "slide @id/transition_seek 39", "wait 1");
        int red = Color.RED;
        int light = lite.getSequence()[0];
        assertArrayEquals(new int[]{light, red, red, red, red}, lite.getSequence());
        assertEquals(255, Color.red(light));
        assertEquals(2, lite.getTransition());
        assertEquals(40, lite.getPeriod());
        run("back", "wait 1");

        restart();
        run("tap @id/device_icon", "wait 3", "back", "wait 2", "tap @id/device_icon", "wait 3");
        String music = run("tap Music", "wait 1");
        assertShows(music, "Colour 1", "Colour 5", "[slider @id/brightness_seek 80/100]", "[slider @id/transition_seek 39/100]", "02.00 s");
    }
}
