/*
 * Drives the phone app's SmartWat screens against a simulated wat. Each test adds and opens the
 * wat through openWat, acts on the screen with run commands, then checks both the shown text and
 * the simulated wat's state. The history checks read each chart's private consumption history by
 * reflection and compare it with the wat's raw characteristic bytes, decoded as little-endian
 * 16-bit values.
 */
package com.lorriro.smartpad.wat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorriro.smartpad.AppTest;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartwat.ConsumptionHistory;
import com.lorriro.smartpad.devices.smartwat.IHistory;
import com.lorriro.smartpad.devices.smartwat.MonthlyConsumptionHistoryItem;
import com.lorriro.smartpad.devices.smartwat.SmartWat;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;

import host.ble.SimWat;
import host.ble.SimulatedBle;

/** J26-J28: the SmartWat control, history and settings screens, against a simulated wat. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartWatTest extends AppTest {

    /** From the start: a wat in pairing mode is added, its control screen opens. */
    private SimWat openWat() {
        startLocal();
        run("device wat Boiler pairing", "tap Add device", "wait 2", "tap Boiler", "wait 2", "tap @id/device_icon", "wait 2");
        return (SimWat) SimulatedBle.find("Boiler");
    }

    private boolean shows(int imageId, int drawableId) {
        ImageView image = (ImageView) host.getActivity().findViewById(imageId);
        return shadowOf(image.getDrawable()).getCreatedFromResId() == drawableId;
    }

    private IHistory<?> chart(int id) {
        return ReflectionHelpers.getField(host.getActivity().findViewById(id), "mConsumptionHistory");
    }

    /** Picks a time in the dialog a low-rate field opens (the phone shows 12-hour time). */
    private String pickTime(String field, int hour, int minute) {
        // Converts a 24-hour time to the dialog's 12-hour fields: hour 0 becomes 12 AM, 12 becomes
        // 12 PM and 13 becomes 1 PM; the minute is padded to two digits, so 5 is typed as 05.
        return run("tap @id/" + field, "type @android:id/hour " + (hour % 12 == 0 ? 12 : hour % 12),
                "type @android:id/minute " + String.format("%02d", minute), "type @android:id/amPm " + (hour < 12 ? "AM" : "PM"),
                "tap OK", "wait 1");
    }

    private static int u16(byte[] value, int offset) {
        // Little-endian: the bytes 0x10 and 0x27 give 0x2710, which is 10000; masking with 0xFF
        // stops a negative byte from spreading its sign.
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }

    @Test
    public void j26RelayModeTimeSlotsAndLivePower() {
        SimWat wat = openWat();
        assertShows(host.screen(), "0.0W", "230V", "50Hz");

        // Switching the relay on shows the wat's default 60 W load, with a current of 60 / 230 ≈
        // 0.26 A; the later 1500 W load likewise gives 1500 / 230 ≈ 6.52 A.
        assertShows(run("tap @id/switch_icon", "wait 1"), "60.0W", "0.26A");
        assertTrue(wat.isRelayOn());
        assertTrue(shows(R.id.switch_icon, R.drawable.switch_on));
        wat.setLoad(1500f);
        assertShows(run("wait 3"), "1500.0W", "6.52A");
        assertShows(run("tap @id/switch_icon", "wait 1"), "0.0W");
        assertFalse(wat.isRelayOn());

        assertShows(run("tap Timer", "wait 1"), "SmartWatTimeSlotsFragment", "Add time slot");
        // Opening Timer puts the wat in mode 2, and the time slots checked below are the ones the
        // wat holds for that mode.
        assertEquals(2, wat.getMode());
        run("tap Add time slot", "type @id/add_edit_time_slot_fragment_from_hour 06", "type @id/add_edit_time_slot_fragment_to_hour 08",
                "tap Mon", "tap Tue", "tap Wed", "tap Save", "wait 1");
        assertShows(run("tap 06:00 - 08:00", "type @id/add_edit_time_slot_fragment_to_minute 30", "tap Save", "wait 1"),
                "06:00 - 08:30", "Mon - Wed");
        // The edit kept the 06:00 start and the three chosen days, and changed only the end to
        // 08:30.
        assertArrayEquals(new int[]{6, 0, 8, 30, 7}, wat.getTimeSlots(2).get(0));
        String screen = run("tap 06:00 - 08:30", "tap Remove", "wait 1");
        assertFalse(screen, screen.contains("06:00"));
        assertEquals(0, wat.getTimeSlots(2).size());
    }

    @Test
    public void j27HistoryByDayAndMonthWithItsCost() {
        SimWat wat = openWat();
        assertShows(run("menu History", "wait 2"), "Cost history (€)", "Energy consumption");

        byte[] hourly = wat.value(SmartWat.CHARACTERISTIC_SMART_WAT_CONSUMPTION_HISTORY);
        ConsumptionHistory day = (ConsumptionHistory) chart(R.id.smart_wat_history_fragment_consumctio_history_chart);
        // Items are matched by the hour of their own time, not by their index, so the item for
        // 13:00 reads bytes 26 and 27 wherever it sits in the chart.
        for (int i = 0; i < 24; i++) {
            int hour = day.getItem(i).getWhen().get(Calendar.HOUR_OF_DAY);
            assertEquals(u16(hourly, hour * 2), day.getItem(i).getConsumption(), 0f);
        }

        run("tap By month", "wait 1");
        byte[] daily = wat.value(SmartWat.CHARACTERISTIC_SMART_WAT_MONTHLY_CONSUMPTION_HISTORY);
        IHistory<?> month = chart(R.id.smart_wat_history_fragment_consumctio_history_chart);
        IHistory<?> cost = chart(R.id.smart_wat_history_fragment_cost_history_chart);
        assertEquals(30, month.count());
        for (int d = 0; d < 30; d++) {
            // Day d's record takes 4 bytes, the normal-rate value and then the low-rate value;
            // record 0 maps to the last chart item, 29, and record 29 maps to the first.
            MonthlyConsumptionHistoryItem item = (MonthlyConsumptionHistoryItem) cost.getItem(29 - d);
            assertEquals(u16(daily, d * 4), item.getHighConsumption());
            assertEquals(u16(daily, d * 4 + 2), item.getLowConsumption());
            // default prices: 0.3 a kWh at the normal rate, 0.1 at the low rate
            assertEquals(u16(daily, d * 4) * 0.0003f + u16(daily, d * 4 + 2) * 0.0001f, item.getCost(), 1e-5f);
            assertEquals(item.getConsumption(), month.getItem(29 - d).getConsumption(), 0f);
        }
    }

    @Test
    public void j28LedTariffsCurrencyAndLowRateTimesAreKeptAndCosted() {
        SimWat wat = openWat();
        run("menu @id/smart_wat_menu_settings", "wait 1");
        // On the settings screen the switch icon drives the wat's LED, which starts on.
        assertTrue(wat.isLedOn());
        run("tap @id/switch_icon", "wait 1");
        assertFalse(wat.isLedOn());
        assertTrue(shows(R.id.switch_icon, R.drawable.switch_off));

        run("type @id/edit_cost_high .", "type @id/edit_cost_high 0.5", "type @id/edit_cost_low 0.2", "type @id/edit_cost_currency PLN");
        // the first low-rate period runs over the present hour, the second one is cleared
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        run("tap @id/cost_reset_two", "wait 1");
        pickTime("period_f_begin", hour, 0);
        pickTime("period_f_end", (hour + 1) % 24, 0);
        // Eight bytes hold the begin hour, begin minute, end hour and end minute of each of the
        // two periods; the cleared second period is all zero.
        assertArrayEquals(new byte[]{(byte) hour, 0, (byte) ((hour + 1) % 24), 0, 0, 0, 0, 0}, wat.getLowRateTimes());

        // the wat meters today's load at the low rate; the cost takes the new prices
        wat.setLoad(3600f);
        // A load of 3600 W over the 10 s wait is 10 Wh; the check below asks only for at least 9.
        run("menu @id/smart_wat_menu_control", "tap @id/switch_icon", "wait 10", "tap @id/switch_icon");
        assertShows(run("menu History", "wait 2"), "Cost history (PLN)");
        MonthlyConsumptionHistoryItem today = (MonthlyConsumptionHistoryItem) chart(R.id.smart_wat_history_fragment_cost_history_chart).getItem(29);
        // The whole load fell inside the low-rate period, so nothing was metered at the normal
        // rate.
        assertEquals(0, today.getHighConsumption());
        assertTrue(today.getLowConsumption() >= 9);
        // The new low price of 0.2 a kWh is 0.0002 per Wh, so 10 Wh costs 0.002.
        assertEquals(today.getLowConsumption() * 0.0002f, today.getCost(), 1e-5f);

        restart();
        // After the restart the prices, currency and times are read back; the zero times show as
        // 12:00 AM.
        assertShows(run("tap @id/device_icon", "wait 2", "menu @id/smart_wat_menu_settings", "wait 1"),
                "[edit @id/edit_cost_low] 0.2", "[edit @id/edit_cost_high] 0.5", "[edit @id/edit_cost_currency] PLN", "12:00 AM");
    }

    @Test
    public void overlappingLowRatePeriodsAreRefused() {
        SimWat wat = openWat();
        run("menu @id/smart_wat_menu_settings", "wait 1");
        // The wat's starting periods, which a refused change must leave as they were.
        byte[] before = wat.getLowRateTimes();

        // 23:00 to 15:00 would share the night with the first period (22:00 to 6:00)
        assertShows(pickTime("period_s_begin", 23, 0), "This rate overlaps another rate.");
        assertArrayEquals(before, wat.getLowRateTimes());
        run("tap OK");
        // periods that only touch are allowed
        pickTime("period_s_begin", 6, 0);
        // The second period now runs from 06:00 to 15:00 and begins where the first one ends.
        assertArrayEquals(new byte[]{22, 0, 6, 0, 6, 0, 15, 0}, wat.getLowRateTimes());
    }

    @Test
    public void theKeptLowRateTimesGoToAnotherWat() {
        openWat();
        run("menu @id/smart_wat_menu_settings", "wait 1", "tap @id/cost_reset", "wait 1");

        run("back", "device wat Heater pairing", "tap Add device", "wait 2", "tap Heater", "wait 2");
        SimWat second = (SimWat) SimulatedBle.find("Heater");
        // the icon of the second row, Heater's
        ListView list = (ListView) host.getActivity().findViewById(R.id.devices);
        // Heater is the second row; finding its text there exactly once makes sure that the icon
        // clicked below is Heater's and not that of Boiler in the first row.
        ArrayList<View> found = new ArrayList<View>();
        list.getChildAt(1).findViewsWithText(found, "Heater", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        list.getChildAt(1).findViewById(R.id.device_icon).performClick();
        assertShows(run("wait 2"), "Heater", "SmartWatControlFragment");
        // The second wat receives the times the app kept after the reset on the first: the first
        // period all zero and the second 13:00 to 15:00.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 13, 0, 15, 0}, second.getLowRateTimes());
    }
}
