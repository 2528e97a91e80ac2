/*
 * Checks device screens opened from the home row's icon, with simulated devices added through
 * DeviceTest.add. Opening a device connects it and leaving disconnects it. A rename is written to
 * the lamp, but a group name stays in the app. The device clock is corrected on connect only when
 * it is more than a minute off.
 */
package com.lorriro.smartpad.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.ble.SimulatedDevice;

/** J12, J13, J34: a row opens its device; rename; the device clock. */
public class DeviceScreenTest extends DeviceTest {

    @Test
    public void theRowIconConnectsAndOpensTheDevice() {
        startLocal();
        SimulatedDevice plug = add("plug", "Kitchen");
        assertShows(run("tap @id/device_icon", "wait 2"), "SmartPlugMainFragment", "Kitchen", "Manual");
        assertTrue(plug.isConnected());
        assertClockRight(plug);
        run("back", "wait 1");
        assertFalse(plug.isConnected());

        // A switched-off plug must neither open its screen nor still show a connecting state after
        // six seconds.
        plug.switchOff();
        String home = run("tap @id/device_icon", "wait 6");
        assertFalse(home, home.contains("SmartPlugMainFragment") || home.contains("Connecting"));
    }

    @Test
    public void renameWritesTheDeviceButAGroupNameStaysLocal() {
        startLocal();
        SimulatedDevice lite = add("lite", "Desk");
        run("tap @id/device_icon", "wait 2", "longtap Desk");
        assertShows(run("type @id/device_name_edit_edit"), "action mode: Name", "Desk");
        assertShows(run("type @id/device_name_edit_edit Reading", "wait 2"), "Reading");
        assertEquals("Reading", lite.getName());

        run("menu @id/smart_lite_menu_settings", "tap Create group",
                "type @id/smart_device_create_group_fragment_group_name Study", "tap @id/local_pool_fragment_button", "wait 1");
        run("tap @id/group_icon", "wait 2", "longtap Study", "type @id/group_name_edit_edit Office", "wait 2");
        // The group rename must not reach the device, yet it survives a restart.
        assertEquals("Reading", lite.getName());
        assertShows(restart(), "Office");
    }

    @Test
    public void aClockMoreThanAMinuteOffIsSetRightOnConnect() {
        startLocal();
        SimulatedDevice sensor = add("motion", "Hall");
        // Five minutes slow is past the one-minute limit, so connecting sets the clock to within
        // three seconds of the phone's.
        sensor.setClockSkew(-5 * 60000);
        run("tap @id/device_icon", "wait 2", "back");
        assertClockRight(sensor);

        // Fifty seconds slow is within the limit, so after connecting the skew must still be about
        // -50 s, give or take three seconds.
        sensor.setClockSkew(-50000);
        run("tap @id/device_icon", "wait 2");
        long skew = sensor.getClock().getTime() - System.currentTimeMillis();
        assertTrue("skew " + skew, Math.abs(skew + 50000) < 3000);
    }

    private static void assertClockRight(SimulatedDevice device) {
        long skew = device.getClock().getTime() - System.currentTimeMillis();
        assertTrue("skew " + skew, Math.abs(skew) < 3000);
    }
}
