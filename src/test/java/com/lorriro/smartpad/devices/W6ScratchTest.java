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
        add("motion", "Hall");
        add("plug", "Kitchen");
        host.ble.SimulatedDevice k = SimulatedBle.find("Kitchen"), h = SimulatedBle.find("Hall");
        h.setClockSkew(-5 * 60000);
        p("wait 30");
        System.out.println("HALLCLOCK " + h.getClock() + " now " + new java.util.Date());
        p("tap @id/device_icon", "wait 4");
        System.out.println("HALLCLOCK " + h.getClock() + " now " + new java.util.Date());
        p("back", "wait 2");
        org.robolectric.shadows.ShadowBluetoothDevice sd = org.robolectric.shadow.api.Shadow.extract(k.getBluetoothDevice());
        sd.setBondState(android.bluetooth.BluetoothDevice.BOND_NONE);
        p("wait 1", "wait 30", "tap @id/switch_icon", "wait 2", "wait 2");
        p("device plug Kitchen pairing", "tap Pair", "wait 2");
        System.out.println("BONDED " + k.isBonded());
    }
}
