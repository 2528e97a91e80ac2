/*
 * Checks that the settings screen's temperature unit and safe-update switch take effect and
 * persist: home rows redraw in the chosen unit, and both choices survive a restart, read back from
 * the screen and from SmartSettingsProvider.
 */
package com.lorriro.smartpad.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.devices.DeviceTest;
import com.lorriro.smartpad.settings.SmartSettingsProvider;

import org.junit.Test;

/** J31: app settings (temperature unit, safe-update mode, version). */
public class AppSettingsTest extends DeviceTest {

    @Test
    public void theUnitChangesTheTemperaturesShownAndTheChoicesAreKept() {
        startLocal();
        add("plug", "Kitchen");
        add("clim", "Bedroom");

        assertShows(run("menu Settings"), "Celsius (°C) [selected]", "Version 1.0");
        run("back");
        assertShows(waitFor("21.5°C", 5), "21.0°C");
        assertFalse(SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode());
        run("menu Settings", "tap Fahrenheit (°F)", "tap @id/settings_fragment_safe_mode_switch");
        run("back");
        // 21.5°C × 1.8 + 32 = 70.7°F and 21.0°C gives 69.8°F, so the same two readings show in the
        // new unit.
        assertShows(waitFor("70.7°F", 5), "69.8°F");

        restart();
        waitFor("70.7°F", 5);
        assertShows(run("menu Settings"), "Fahrenheit (°F) [selected]");
        assertTrue(SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode());
        run("tap Celsius (°C)", "back");
        waitFor("21.5°C", 5);
    }
}
