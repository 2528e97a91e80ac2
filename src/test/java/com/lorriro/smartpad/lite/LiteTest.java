package com.lorriro.smartpad.lite;

import com.lorriro.smartpad.AppTest;

import org.robolectric.annotation.GraphicsMode;

import host.ble.SimLite;
import host.ble.SimulatedBle;

/** Lites added from the start in local mode, as a new user adds them; screens drawn as the phone program does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class LiteTest extends AppTest {

    /** A lite (kind lite or lite2) switched on in pairing mode and added from the discovery list. */
    protected SimLite addLite(String kind, String name) {
        run("device " + kind + " " + name + " pairing", "tap Add device", "wait 2", "tap " + name, "wait 2");
        return (SimLite) SimulatedBle.find(name);
    }

    /** Opens the first lite of the home list: its control tab. */
    protected String open() {
        return run("tap @id/device_icon", "wait 2");
    }
}
