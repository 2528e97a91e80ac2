package com.lorriro.smartpad.wear;

import org.robolectric.annotation.Config;

import com.lorriro.smartpad.AppTest;

import host.ble.SimulatedBle;
import host.ble.SimulatedDevice;
import host.start.StartWear;

/** The watch app started as the Wear program starts it (host.start.StartWear): its application and screen. */
@Config(application = WearSmartPadApplication.class, qualifiers = StartWear.QUALIFIERS)
abstract class WearTest extends AppTest {

    /** The watch's launcher starts MainWearActivity; the splash passes. */
    @Override
    protected String start() {
        StartWear.launch(host);
        host.idle(4000);
        return host.screen();
    }

    /** A device ("KIND NAME [pairing]") is switched on and added from discovery; the home list shows it. */
    protected SimulatedDevice add(String device) {
        run("device " + device);
        String name = device.split(" ")[1];
        if (!host.screen().contains("Add device")) {
            run("swipe up");
        }
        run("tap Add device", "wait 1", "tap " + name, "wait 1");
        return SimulatedBle.find(name);
    }
}
