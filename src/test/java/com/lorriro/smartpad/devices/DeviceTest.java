package com.lorriro.smartpad.devices;

import static org.junit.Assert.assertTrue;

import com.lorriro.smartpad.AppTest;

import java.util.function.BooleanSupplier;

import host.ble.SimulatedBle;
import host.ble.SimulatedDevice;

/** Base of the device tests: devices are added as a user adds them, from the discover list. */
public abstract class DeviceTest extends AppTest {

    /** Switches the device on and adds it; a plug, wat or sensor comes in pairing mode and is paired. */
    protected SimulatedDevice add(String kind, String name) {
        boolean pairs = !kind.startsWith("lite") && !kind.equals("clim");
        run("device " + kind + " " + name + (pairs ? " pairing" : ""), "tap Add device", "wait 2", "tap " + name, "wait 3");
        return SimulatedBle.find(name);
    }

    /** App time passes until the screen shows the text (the home list takes a device's state from its next scan). */
    protected String waitFor(String text, int seconds) {
        return waitFor(() -> host.getLastOutput().contains(text), seconds);
    }

    /** App time passes until the condition holds (at most the given seconds); returns the last screen. */
    protected String waitFor(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            run("wait 1");
        }
        assertTrue(host.getLastOutput(), condition.getAsBoolean());
        return host.getLastOutput();
    }
}
