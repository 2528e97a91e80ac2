/*
 * Drives the phone app against simulated door and motion sensors. Each sensor is added through
 * discovery, its home row is checked by the resource ids of its icons, and its history screen is
 * compared day by day with what the simulated sensor holds. The chart's history is read by
 * reflection and its flags are packed into bytes, so it can be matched with the sensor's own
 * arrays.
 */
package com.lorriro.smartpad.sensor;

import org.robolectric.util.ReflectionHelpers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.MotionHistory;
import com.lorriro.smartpad.devices.smartplug.MotionHistoryItem;

import org.junit.Test;

import java.math.BigInteger;

import host.ble.SimSensor;
import host.ble.SimulatedBle;

/** J25: door and motion sensors on the home list and their history by day. */
public class SensorHistoryTest extends AppTest {

    @Test
    public void homeRowsAndTheHistoryOfEachDayFollowTheSensors() {
        startLocal();
        SimSensor door = add("door", "Door1");
        SimSensor motion = add("motion", "Motion1");
        motion.setActive(true);
        motion.setBattery(30);
        // The wait lets the home rows take in the new state: motion active with battery 30 shows
        // presence on and one bar, while the untouched door shows door off and four bars.
        run("wait 31");
        assertEquals(R.drawable.ico_door_off, drawable(row("Door1", R.id.power_icon)));
        assertEquals(R.drawable.battery_4bar, drawable(row("Door1", R.id.battery_level)));
        assertEquals(R.drawable.ico_presence_on, drawable(row("Motion1", R.id.power_icon)));
        assertEquals(R.drawable.battery_1bar, drawable(row("Motion1", R.id.battery_level)));

        // the door's row comes first
        assertShows(run("tap @id/device_icon", "wait 5"), "SmartDoorOpenHistoryFragment", "Today");
        // A door that has just been added and has no activity has no flag set in any of the 18
        // bytes.
        assertArrayEquals(new byte[18], shown());
        door.setActive(true);
        run("wait 1");
        assertArrayEquals(door.getHistory(0), shown());
        // One activation sets exactly one ten-minute flag in today's chart.
        assertEquals(1, new BigInteger(1, shown()).bitCount());
        // A tap on a day number shows the history that the sensor's getHistory gives for the same
        // index.
        run("tap 1", "wait 1");
        assertArrayEquals(door.getHistory(1), shown());
        run("tap 6", "wait 1");
        assertArrayEquals(door.getHistory(6), shown());

        run("back", "wait 31");
        // After leaving the history screen, the row's icon follows the door being active.
        assertEquals(R.drawable.ico_door_on, drawable(row("Door1", R.id.power_icon)));
    }

    @Test
    public void theScreenOpensAgainOnTodaysHistory() {
        startLocal();
        SimSensor motion = add("motion", "Motion1");
        motion.setActive(true);
        run("tap @id/device_icon", "wait 5", "tap 3", "wait 1");
        assertArrayEquals(motion.getHistory(3), shown());

        // Reopened after day 3 was chosen, the screen shows day 0 again, and it does the same when
        // returning from settings through the menu.
        run("back", "wait 2", "tap @id/device_icon", "wait 5");
        assertArrayEquals(motion.getHistory(0), shown());
        run("menu @id/smart_base_sensor_menu_settings", "menu @id/smart_base_sensor_menu_history", "wait 2");
        assertArrayEquals(motion.getHistory(0), shown());
    }

    /** From the home screen: the sensor is switched on in pairing mode and added from the discovery list. */
    private SimSensor add(String kind, String name) {
        run("device " + kind + " " + name + " pairing", "tap Add device", "wait 5", "tap " + name, "wait 10");
        return (SimSensor) SimulatedBle.find(name);
    }

    /** The day's ten-minute flags the history chart draws, in the sensor's order. */
    private byte[] shown() {
        MotionHistory history = (MotionHistory) field(host.getActivity().findViewById(R.id.motion_history_fragment_chart), "mMotionHistory");
        MotionHistoryItem[] items = history.getItems();
        byte[] flags = new byte[18];
        for (int i = 0; i < items.length; i++) {
            if (items[i].getDetected()) {
                // Item i sets bit i % 8 of byte i / 8, lowest bit first: item 10 sets bit 2 of
                // byte 1, so 18 bytes hold 144 items.
                flags[i / 8] |= 1 << (i % 8);
            }
        }
        return flags;
    }

    /** A view of the home row that shows the name. */
    private View row(String name, int id) {
        View view = find(host.getActivity().getWindow().getDecorView(), name);
        // Climbs from the text view through its parents until one contains a view with the id,
        // which is the row holding both the name and the icon.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    private static View find(View view, String text) {
        // Depth-first in child order, returning the first match or null; contentEquals compares
        // the characters of any CharSequence the view holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int drawable(View view) {
        // The shadow gives the resource id that the drawable was created from, so callers compare
        // it with R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private static Object field(Object object, String name) {
        return ReflectionHelpers.getField(object, name);
    }
}
