package com.lorriro.smartpad.home;

import com.lorriro.smartpad.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** J35: the tablet look on a big screen (isBigScreen). */
@Config(qualifiers = "sw720dp-land")
public class TabletLookTest extends AppTest {

    @Test
    public void listAndDeviceSideBySide() {
        startLocal();
        run("device plug Kitchen pairing", "tap Add device", "wait 3", "tap Kitchen", "wait 3");
        System.out.println(host.getLastOutput());
        System.out.println(run("tap @id/device_icon", "wait 3"));
        System.out.println(run("menu Local pools"));
        System.out.println(run("back"));
        System.out.println(run("menu Settings"));
    }
}
