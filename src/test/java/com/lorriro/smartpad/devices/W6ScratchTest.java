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
            SmartDevice d = SmartPadApp.getInstance().getDevice(SimulatedBle.find("Kitchen").getAddress());
            System.out.println("STATE " + (d == null ? "-" : d.getState()) + " relay " + ((SimPlugBase) SimulatedBle.find("Kitchen")).isRelayOn());
        }
    }

    @Test
    public void explore() {
        startLocal();
        p("device plug Kitchen pairing", "wait 1", "tap Add device", "wait 2", "tap Kitchen", "wait 4");
        p("wait 30", "tap @id/switch_icon", "wait 3", "wait 3", "wait 30");
        p("tap @id/switch_icon", "wait 3", "wait 3");
        ShadowLog.stream = System.out;
        p("tap @id/device_icon", "wait 3");
        ShadowLog.stream = null;
        p("wait 3", "back", "wait 2");
    }
}
