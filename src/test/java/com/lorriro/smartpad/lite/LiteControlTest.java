/*
 * Drives one first-version lite's control screen from the start. Each slider, tap and picker touch
 * must reach the SimLite. The screen must reflect the lite's state, including a switch-off made on
 * the lite itself.
 */
package com.lorriro.smartpad.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.ui.ColorPickerView;

import org.junit.Test;

import host.ble.SimLite;

/** J19: on/off, white or colour, brightness, colour temperature, colour picker and presets reach the lite. */
public class LiteControlTest extends LiteTest {

    @Test
    public void controlsReachTheLiteAndTheScreenFollowsIt() {
        startLocal();
        SimLite lite = addLite("lite", "Lamp");
        assertShows(open(), "Lamp", "White", "Colour", "[slider @id/brightness_seek 9/9]", "[slider @id/cct_seek 5/9]");

        run("slide @id/brightness_seek 3", "slide @id/cct_seek 7", "wait 1");
        assertEquals(3, lite.getBrightness());
        assertEquals(7, lite.getCct());

        String off = run("tap @id/control_smart_lite_fragment_power_on_off", "wait 1");
        assertFalse(lite.isOn());
        assertFalse(off, off.contains("brightness_seek"));
        // Switching back on brings the sliders back at the values set before, 3 and 7, so the off
        // state hides them without resetting them.
        assertShows(run("tap @id/control_smart_lite_fragment_power_on_off", "wait 1"), "[slider @id/brightness_seek 3/9]", "[slider @id/cct_seek 7/9]");
        assertTrue(lite.isOn());

        assertShows(run("tap Colour", "wait 1"), "Colour sequence");
        assertFalse(lite.isWhite());
        // The Colour tab puts the lite at pure green before any touch.
        assertEquals(Color.rgb(0, 255, 0), lite.getColor());
        run("touch @id/color_picker 0.5 0.1", "wait 1");
        // The picked colour is read back from the view itself, so the check holds for whatever
        // colour the touch at 0.5, 0.1 gives.
        int picked = ((ColorPickerView) host.getActivity().findViewById(R.id.color_picker)).getColor();
        assertEquals(picked, lite.getColor());
        run("tap @id/control_smart_lite_fragment_seq_3", "wait 1");
        assertEquals(2, lite.getPreset());

        assertShows(run("tap White", "wait 1"), "[slider @id/cct_seek 7/9]");
        assertTrue(lite.isWhite());

        // switched off at the wall: the screen shows it when opened again
        lite.setOn(false);
        run("back", "wait 2");
        assertFalse(open().contains("brightness_seek"));
    }
}
