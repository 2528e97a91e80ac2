package com.lorriro.smartpad.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

import host.ble.SimLite;

/** W4: a lite's power, colour, brightness and white temperature from its Wear screens. */
public class LiteWearTest extends WearTest {

    @Test
    public void powerColourBrightnessAndWhiteTemperatureReachTheLite() {
        start();
        SimLite desk = (SimLite) add("lite2 Desk");
        assertShows(run("tap Desk", "wait 2"), "SmartLiteMainControlFragment", "Power", "Colour", "Brightness");

        run("tap Power", "wait 1", "tap @id/power_button", "wait 1");
        assertFalse(desk.isOn());
        run("tap @id/power_button", "wait 1");
        assertTrue(desk.isOn());

        // the colour list sends the centred colour, green first; a left swipe chooses it and returns to the menu
        run("swipe right", "tap Colour", "wait 1");
        assertEquals(Color.GREEN, desk.getColor());
        run("swipe up", "wait 1");
        assertNotEquals(Color.GREEN, desk.getColor());
        assertFalse(desk.isWhite());
        assertShows(run("swipe left"), "SmartLiteMainControlFragment", "Power");

        // brightness and white temperature lists start at the lite's values (9, 5); scrolling down the list lowers them
        run("tap Brightness", "wait 1", "swipe up", "wait 1", "swipe up", "wait 1");
        assertEquals(0, desk.getBrightness());
        // opened again, the list starts at 0 and writes nothing else
        run("swipe left", "tap Brightness", "wait 2");
        assertEquals(0, desk.getBrightness());
        run("swipe left", "swipe up", "tap White colour temperature", "wait 1", "swipe up", "wait 1");
        assertTrue(desk.getCct() < 5);
        assertTrue(desk.isWhite());

        assertShows(run("swipe right", "swipe right", "wait 3"), "HomeWearFragment", "Desk", "On / Mono");
    }
}
