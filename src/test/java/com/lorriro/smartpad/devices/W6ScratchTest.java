package com.lorriro.smartpad.devices;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.app.SmartPadApp;
import host.ble.SimulatedBle;
import host.ble.SimPlugBase;

public class W6ScratchTest extends AppTest {

    private void p(String... actions) {
        for (String a : actions) {
            System.out.println(host.run(a));
        }
    }

    private void add(String kind, String name) {
        p("device " + kind + " " + name + " pairing", "tap Add device", "wait 2", "tap " + name, "wait 3");
    }

    @Test
    public void explore() {
        startLocal();
        p("device lite Desk", "tap Add device", "wait 2", "tap Desk", "wait 3", "tap @id/device_icon", "wait 3");
        p("menu Settings");
        p("wait 1");
    }

    @Test
    public void range() {
        startLocal();
        add("plug", "Kitchen");
        host.ble.SimulatedDevice k = SimulatedBle.find("Kitchen");
        p("wait 31");
        k.switchOff();
        p("tap @id/switch_icon", "wait 3", "wait 3", "wait 3");
        p("tap @id/device_icon", "wait 3", "wait 3", "wait 3");
    }
}
