/*
 * Runs the SmartPlug screens against a SimPlug. It covers the switch and four modes, timer slots
 * per mode, motion duration, temperature range and gradient, history charts, the slot limit,
 * Fahrenheit input and losing the plug mid-edit. Most tests begin with openPlug, which starts
 * local mode, adds Kitchen from pairing and opens its control screen, so they don't call
 * startLocal first. Results are checked both in the screen text and in the sim's stored values.
 */
package com.lorriro.smartpad.plug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.MotionHistory;
import com.lorriro.smartpad.devices.smartplug.MotionHistoryItem;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import host.ble.SimPlug;
import host.ble.SimulatedBle;

/** J15-J18: the SmartPlug control and history screens, against a simulated plug. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartPlugTest extends AppTest {

    /** From the start: a plug in pairing mode is added, its control screen opens. */
    private SimPlug openPlug() {
        startLocal();
        run("device plug Kitchen pairing", "tap Add device", "wait 2", "tap Kitchen", "wait 2");
        run("tap @id/device_icon", "wait 2");
        return (SimPlug) SimulatedBle.find("Kitchen");
    }

    /**
     * Robolectric's shadow records the resource id a drawable was loaded from, so icon states are
     * compared by resource rather than by pixels.
     */
    private boolean shows(int imageId, int drawableId) {
        ImageView image = (ImageView) host.getActivity().findViewById(imageId);
        return shadowOf(image.getDrawable()).getCreatedFromResId() == drawableId;
    }

    /**
     * Opens the slot editor and types the from hour, from minute and to hour, leaving the to
     * minute at its 00. It toggles each listed day, saves and returns the screen after the save.
     */
    private String addSlot(String fromHour, String fromMinute, String toHour, String... days) {
        run("tap Add time slot", "type @id/add_edit_time_slot_fragment_from_hour " + fromHour,
                "type @id/add_edit_time_slot_fragment_from_minute " + fromMinute,
                "type @id/add_edit_time_slot_fragment_to_hour " + toHour);
        for (String day : days) {
            run("tap " + day);
        }
        return run("tap Save", "wait 1");
    }

    @Test
    public void j15SwitchesAndChangesMode() {
        SimPlug plug = openPlug();

        run("tap @id/switch_icon", "wait 1");
        assertTrue(plug.isRelayOn());
        assertTrue(shows(R.id.switch_icon, R.drawable.switch_on));
        run("tap @id/switch_icon", "wait 1");
        assertFalse(plug.isRelayOn());
        assertTrue(shows(R.id.switch_icon, R.drawable.switch_off));

        // Each mode tab writes its number to the plug: Timer 2, Motion 1, Temperature 3, Manual 0.
        assertShows(run("tap Timer", "wait 1"), "SmartPlugTimeSlotsFragment", "Add time slot");
        assertEquals(2, plug.getMode());
        assertTrue(shows(R.id.mode_time_icon, R.drawable.ico_timer_on));
        assertShows(run("tap Motion", "wait 1"), "MotionDurationFragment", "Stay on after motion for");
        assertEquals(1, plug.getMode());
        assertShows(run("tap Temperature", "wait 1"), "TemperatureRangeFragment", "Comfort temperature", "22.0°C");
        assertEquals(3, plug.getMode());
        assertTrue(shows(R.id.mode_temp_icon, R.drawable.ico_temp_on));
        // Back in Manual the switch button shows again, and the timer icon is the unlit one.
        assertShows(run("tap Manual", "wait 1"), "[button @id/switch_icon");
        assertEquals(0, plug.getMode());
        assertTrue(shows(R.id.mode_time_icon, R.drawable.ico_timer));
    }

    @Test
    public void j16AddsChangesAndDeletesTimeSlots() {
        SimPlug plug = openPlug();
        run("tap Timer", "wait 1");

        addSlot("07", "30", "09", "Mon", "Wed");
        // Mon and Wed are listed with a comma, while Sat and Sun show as a range.
        assertShows(addSlot("18", "00", "22", "Sat", "Sun"), "07:30 - 09:00", "Mon, Wed", "18:00 - 22:00", "Sat - Sun");
        assertEquals(2, plug.getTimeSlots(2).size());

        assertShows(run("tap 07:30 - 09:00", "wait 1"), "SmartPlugAddEditTimeSlotFragment", "Mon [selected]", "Wed [selected]", "Remove");
        // Only the from hour changes, so 07:30 becomes 08:30; Wed is cleared and Thu set, leaving
        // Mon and Thu.
        run("type @id/add_edit_time_slot_fragment_from_hour 08", "tap Wed", "tap Thu", "tap Save", "wait 1");
        String screen = run("tap 18:00 - 22:00", "wait 1", "tap Remove", "wait 1");

        assertShows(screen, "08:30 - 09:00", "Mon, Thu");
        assertFalse(screen, screen.contains("18:00"));
        List<int[]> slots = plug.getTimeSlots(2);
        assertEquals(1, slots.size());
        // The stored slot is from hour, from minute, to hour, to minute, then the days as bits:
        // Mon and Thu give 1 | 8 = 9.
        assertArrayEquals(new int[]{8, 30, 9, 0, 1 | 8}, slots.get(0));
    }

    @Test
    public void j17SetsMotionDurationTemperatureRangeAndGradient() {
        SimPlug plug = openPlug();

        // the plug's own duration shows, and is not written
        assertShows(run("tap Motion", "wait 1"), "5 min [selected]");
        assertEquals(298, plug.getMotionDuration());
        // The plug's 298 shows as 5 min, and tapping 1 min writes 58.
        run("tap 1 min", "wait 1");
        assertEquals(58, plug.getMotionDuration());

        run("tap Temperature", "wait 1", "tap @id/temperature_ranges_fragment_comfort_temperature_container", "wait 1");
        // 19.5 is only 1.5 above the eco temperature of 18.0, so the editor warns. Once eco is
        // lowered to 16.0 the pair is 3.5 apart, and the plug ends up holding both values.
        assertShows(run("type @id/edit_temperature_major 19", "type @id/edit_temperature_minor 5"),
                "at least 3.0°C above the eco temperature (18.0°C)");
        run("tap Save", "wait 1", "tap @id/temperature_ranges_fragment_eco_temperature_container", "wait 1",
                "type @id/edit_temperature_major 16", "tap Save", "wait 1", "tap @id/smart_temperature_fragment_switch", "wait 1");
        assertEquals(19.5f, plug.getTargetTemperature(), 0.001f);
        assertEquals(16.0f, plug.getMinimumTemperature(), 0.001f);
        assertTrue(plug.isUseGradient());

        // a new process knows nothing: what it shows is read from the plug; 300 is no duration the app offers, so it
        // writes its first one, 5 s
        ReflectionHelpers.<Map<UUID, byte[]>>getField(plug, "mValues")
                .put(ReflectionHelpers.getStaticField(SimPlug.class, "MOTION_DURATION"), new byte[]{44, 1});
        restart();
        assertShows(run("tap @id/device_icon", "wait 2"), "19.5°C", "16.0°C");
        assertTrue(shows(R.id.smart_temperature_fragment_switch, R.drawable.switch_on));
        assertShows(run("tap Motion", "wait 1"), "5 s [selected]");
        assertEquals(3, plug.getMotionDuration());
    }

    @Test
    public void j18HistoryChartsDrawThePlugsHistory() {
        SimPlug plug = openPlug();
        plug.setTemperature(27f);
        plug.setMotion(true);

        assertShows(run("menu History", "wait 2"), "Temperature history", "Motion history");

        byte[] temperatures = plug.getTemperatureHistory();
        ITemperatureHistory chart = ReflectionHelpers.getField(host.getActivity().findViewById(R.id.temperature_history_fragment_chart), "mTemperatureHistory");
        assertEquals(24, chart.count());
        for (int i = 0; i < 24; i++) {
            // Each item's hour, taken from the first two characters of its time text, indexes the
            // plug's hourly bytes, so the 24 items may come in any order: "07:00" is compared with
            // temperatures[7].
            int hour = Integer.parseInt(chart.getItem(i).getTimeString().substring(0, 2));
            assertEquals(temperatures[hour], chart.getItem(i).getTemperature(), 0f);
        }
        // The last item carries the reading set just before, 27.
        assertEquals(27f, chart.getItem(23).getTemperature(), 0f);

        byte[] motions = plug.getMotionHistory();
        MotionHistory motionChart = ReflectionHelpers.getField(host.getActivity().findViewById(R.id.motion_history_fragment_chart), "mMotionHistory");
        MotionHistoryItem[] items = motionChart.getItems();
        for (MotionHistoryItem item : items) {
            // A day has 144 ten-minute slots, hour × 6 + minute / 10, stored eight to a byte from
            // the low bit: 13:25 gives slot 80, which is byte 10, bit 0.
            int slot = item.getFrom().getHour() * 6 + item.getFrom().getMinute() / 10;
            assertEquals((motions[slot / 8] >> (slot % 8) & 1) != 0, item.getDetected());
        }
        // the slot now is the last one, and the plug saw motion in it
        Calendar now = Calendar.getInstance();
        // Item 143, the last of the 144, starts in the current hour.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), items[143].getFrom().getHour());
        assertTrue(items[143].getDetected());
    }

    @Test
    public void fourteenTimeSlotsAtMost() {
        List<int[]> slots = new ArrayList<int[]>();
        // Thirteen slots with hours 0 to 12 leave the plug one short of fourteen; the last one,
        // 12:00 - 12:30, must show.
        for (int i = 0; i < 13; i++) {
            slots.add(new int[]{i, 0, i, 30, 1});
        }
        // The slots are set on the plug before openPlug adds it.
        SimPlug plug = (SimPlug) SimulatedBle.switchOn("plug", "Kitchen", true);
        plug.setTimeSlots(2, slots);
        openPlug();

        assertShows(run("tap Timer", "wait 1"), "12:00 - 12:30", "Add time slot");
        // The fourteenth slot fills the plug, after which Add time slot is no longer offered.
        String screen = addSlot("20", "00", "21", "Sun");
        assertEquals(14, plug.getTimeSlots(2).size());
        assertShows(screen, "20:00 - 21:00");
        assertFalse(screen, screen.contains("Add time slot"));
    }

    @Test
    public void slotEditorAndSlotsOfEachMode() {
        SimPlug plug = openPlug();
        run("tap Timer", "wait 1", "tap Add time slot");

        // equal times or no day: nothing to save
        assertShows(run("tap Tue"), "Save [disabled]");
        // Setting the to minute to 10 makes 00:00 - 00:10, which with Tue chosen enables Save;
        // clearing Tue disables it again.
        assertShows(run("type @id/add_edit_time_slot_fragment_to_minute 10"), "Tue [selected]", "Save\n");
        assertShows(run("tap Tue"), "Save [disabled]");
        assertShows(run("tap Tue", "tap Save", "wait 1"), "00:00 - 00:10", "Tue");
        assertEquals(1, plug.getTimeSlots(2).size());

        // each mode keeps its own slots
        String screen = run("tap Motion", "wait 1");
        assertFalse(screen, screen.contains("00:00 - 00:10"));
        // The Motion slot is stored under mode 1 and the Timer slot under mode 2, and neither list
        // touches the other.
        addSlot("10", "00", "11", "Fri");
        assertEquals(1, plug.getTimeSlots(1).size());
        assertShows(run("tap Timer", "wait 1"), "00:00 - 00:10");
        assertEquals(1, plug.getTimeSlots(2).size());
    }

    @Test
    public void temperatureRangeInFahrenheit() {
        startLocal();
        run("menu Settings", "tap Fahrenheit (°F)", "back");
        run("device plug Kitchen pairing", "tap Add device", "wait 2", "tap Kitchen", "wait 2", "tap @id/device_icon", "wait 2");
        SimPlug plug = (SimPlug) SimulatedBle.find("Kitchen");

        // 22.0°C and 18.0°C show as 71.6°F and 64.4°F.
        assertShows(run("tap Temperature", "wait 1"), "71.6°F", "64.4°F");
        run("tap @id/temperature_ranges_fragment_comfort_temperature_container", "wait 1");
        run("type @id/edit_temperature_major 70", "type @id/edit_temperature_minor 0", "tap Save", "wait 1");
        // 70.0°F is (70 − 32) × 5 / 9 = 21.11°C, which reaches the plug as 21.1.
        assertEquals(21.1f, plug.getTargetTemperature(), 0.001f);
    }

    @Test
    public void plugLostWhileEditingASlotLeadsHome() {
        SimPlug plug = openPlug();
        run("tap Timer", "wait 1", "tap Add time slot");

        // Losing the plug while its slot editor is open leads back to the home screen after the
        // wait.
        plug.switchOff();
        assertShows(run("wait 2"), "HomeFragment", "Add device");
    }
}
