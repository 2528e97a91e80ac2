package com.lorriro.smartpad.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.settings.SmartSettingsProvider;

import org.junit.Test;

/** J31: app settings (temperature unit, safe-update mode, version). */
public class AppSettingsTest extends AppTest {

    @Test
    public void theUnitChangesTheTemperaturesShownAndTheChoicesAreKept() {
        startLocal();
        run("device plug Kitchen pairing", "tap Add device", "wait 3", "tap Kitchen", "wait 3");

        assertShows(run("menu Settings"), "Celsius (°C) [selected]", "Version 1.0");
        assertShows(run("back", "wait 3"), "21.5°C");
        assertFalse(SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode());
        run("menu Settings", "tap Fahrenheit (°F)", "tap @id/settings_fragment_safe_mode_switch");
        assertShows(run("back", "wait 3"), "70.7°F");

        restart();
        assertShows(run("wait 2"), "70.7°F");
        assertShows(run("menu Settings"), "Fahrenheit (°F) [selected]");
        assertTrue(SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode());
        assertShows(run("tap Celsius (°C)", "back", "wait 3"), "21.5°C");
    }
}
