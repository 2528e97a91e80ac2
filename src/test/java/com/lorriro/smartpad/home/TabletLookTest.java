/*
 * Under the tablet qualifier, the home list and an opened device sit side by side as two
 * fragments, and the app menu sits in the action bar. A pointer view links the open device's row
 * to its pane. Finger presses on the list check that the pointer follows a drag of that row only.
 */
package com.lorriro.smartpad.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorriro.smartpad.devices.DeviceTest;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.localpool.Finger;
import com.lorriro.smartpad.ui.ListPointerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import host.start.StartPhone;

/** J35: the tablet look on a big screen (isBigScreen). */
@Config(qualifiers = StartPhone.TABLET)
public class TabletLookTest extends DeviceTest {

    @Test
    public void theListAndTheDeviceSideBySideWithTheMenuInTheActionBar() {
        startLocal();
        add("plug", "Kitchen");
        run("device plug Hall pairing", "tap Add device");
        waitFor("Hall /", 10);
        run("tap Hall", "wait 3");
        ListView list = (ListView) host.getActivity().findViewById(R.id.devices);
        // The click goes straight to the second row's icon view inside the ListView, opening Hall
        // beside the list.
        list.getChildAt(1).findViewById(R.id.device_icon).performClick();
        assertShows(run("wait 3"), "fragments: HomeTabletLookFragment, SmartPlugMainFragment",
                "  Internet\n  Local pools\n  Settings\n  Account\n", "Kitchen", "Add device", "Hall\n  Mode\n  Manual");

        // The pointer joins Hall's row to the device pane; it follows a drag of that row only.
        ListPointerView pointer = (ListPointerView) host.getActivity().findViewById(R.id.activity_main_list_pointer);
        // Holding and then moving onto the same row long-presses it without leaving it; on row 0,
        // which is not the open device, the pointer must not drag.
        Finger finger = new Finger(host, list, 0).hold().moveTo(0);
        assertFalse(pointer.isDrag());
        finger.lift();
        // Row 1, Hall's row, does set the pointer dragging, and lifting the finger ends that.
        finger = new Finger(host, list, 1).hold().moveTo(1);
        assertTrue(pointer.isDrag());
        finger.lift();
        assertFalse(pointer.isDrag());

        assertShows(run("menu Settings"), "fragments: HomeTabletLookFragment, SettingsFragment", "Add device", "Temperature unit");
    }
}
