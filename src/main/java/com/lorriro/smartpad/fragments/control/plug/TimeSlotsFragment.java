/*
 * Base for screens that list a device's time slots for one mode and let the user add or edit them.
 * On each resume it shows a caption chosen by the mode, subscribes to the device's timeSlots
 * value, builds the list from the captured slots, calls writeMode and then requests a read, so the
 * read result rebuilds the list through the listener. Subclasses supply the TimeSlotDevice, the
 * add/edit action and optional extra work in writeMode.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartplug.TimeSlot;
import com.lorriro.smartpad.devices.smartplug.TimeSlots;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class TimeSlotsFragment<T extends SmartDevice> extends SmartDeviceFragment<T> {

    /**
     * Day bits matched by index to the labels in DAY_OF_WEEKS_RESID, so bit 0x01 gets the Monday
     * string and 0x40 the Sunday one; both arrays must keep the same length and order.
     */
    private static final int DAY_OF_WEEKS[] = {
            0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40,
    };
    private static final int DAY_OF_WEEKS_RESID[] = {
            R.string.time_of_day_monday_short,
            R.string.time_of_day_tuesday_short,
            R.string.time_of_day_wednesday_short,
            R.string.time_of_day_thursday_short,
            R.string.time_of_day_friday_short,
            R.string.time_of_day_saturday_short,
            R.string.time_of_day_sunday_short,
    };

    /**
     * Passed to showAddEditTime in place of a slot index to ask for a new slot; existing slots are
     * passed their index from 0 up.
     */
    public static final int ADD_TIME_SLOT = -1;

    protected static final String MODE = "mode";

    private static final String TAG = Debug.getClassTag(TimeSlotsFragment.class);

    /**
     * Reads the byte stored under MODE by a subclass factory; if none was stored, Bundle returns
     * 0.
     */
    public byte getMode() {
        return getArguments().getByte(MODE);
    }

    public String getCaption() {
        final String result;

        // Mode 1 picks the motion caption and 3 the temp caption; every other value, including 0
        // from missing arguments, falls back to the time caption.
        switch (getMode()) {
            case 1: {
                result = getString(R.string.time_slots_caption_motion);
                break;
            }
            case 3: {
                result = getString(R.string.time_slots_caption_temp);
                break;
            }
            default: {
                result = getString(R.string.time_slots_caption_time);
                break;
            }
        }

        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.time_slots_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final TimeSlotDevice timeSlotDevice = getTimeSlotDevice(getDevice());

        final TextView timeSlotsCaption =
                (TextView) view.findViewById(R.id.time_slots_fragment_caption);
        final LinearLayout timeSlotsView =
                (LinearLayout) view.findViewById(R.id.time_slots_fragment_time_slots);
        final Button addTimeSlotButton =
                (Button) view.findViewById(R.id.time_slots_fragment_add_time_slot);

        timeSlotsCaption.setText(getCaption());

        // Registered before the read at the end of this method so the read result rebuilds the
        // list.
        getEventsHelper().registerOnValueChangedListener(view, timeSlotDevice.timeSlots(), new
                ObservableValue.OnValueChangedListener<TimeSlots>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<TimeSlots>
                                                       timeSlots) {
                        showTimeSlots(
                                timeSlotsCaption,
                                timeSlotsView,
                                addTimeSlotButton,
                                timeSlots);
                    }
                });

        addTimeSlotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Errors from the subclass's add action are reported to the user rather than
                    // escaping the click handler.
                    showAddEditTime(ADD_TIME_SLOT);
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        showTimeSlots(
                timeSlotsCaption,
                timeSlotsView,
                addTimeSlotButton,
                timeSlotDevice.timeSlots().captureValue());

        // writeMode runs on every resume, after the initial display and before the read.
        writeMode(getDevice());

        timeSlotDevice.timeSlots().read();
    }

    protected abstract TimeSlotDevice getTimeSlotDevice(T device);

    /**
     * Does nothing by default; a subclass overrides it to send the mode to the device.
     */
    protected void writeMode(final T device) {
    }

    private void showTimeSlots(final TextView timeSlotsCaption, final LinearLayout timeSlotsView,
                               final Button addTimeSlotButton,
                               final ObservableValue.CapturedValue<TimeSlots> timeSlots) {
        Log.d(TAG, String.format("setupTimeSlots (%s)", timeSlots.toString()));

        final LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The list is rebuilt from scratch on each call, so repeated notifications replace the
        // rows instead of adding to them.
        timeSlotsView.removeAllViews();

        // Slots captured for a different mode are treated like no value: caption, list and add
        // button are all hidden.
        if (timeSlots.hasValue() && (timeSlots.getValue().getMode() == getMode())) {
            for (int index = 0; index < timeSlots.getValue().getCount(); index++) {
                // A separator goes before every row except the first, so n slots produce n-1
                // separators.
                if (index != 0) {
                    timeSlotsView.addView(
                            inflater.inflate(R.layout.horizontal_separator, timeSlotsView, false));
                }

                final View timeSlotView = inflater.inflate(R.layout.time_slot, timeSlotsView,
                        false);
                // A final copy of the loop index is captured by the click handler, so each row
                // opens its own slot.
                final int timeSlotIndex = index;

                ((TextView) timeSlotView.findViewById(R.id.time_slot_time_desc)).setText(
                        getTimeDesc(timeSlots.getValue().getItem(index)));
                ((TextView) timeSlotView.findViewById(R.id.time_slot_day_desc)).setText(
                        getDayDesc(timeSlots.getValue().getItem(index)));

                timeSlotView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showAddEditTime(timeSlotIndex);
                    }
                });

                timeSlotsView.addView(timeSlotView);
            }

            timeSlotsCaption.setVisibility(
                    timeSlots.getValue().getCount() == 0 ? View.GONE : View.VISIBLE);
            timeSlotsView.setVisibility(
                    timeSlots.getValue().getCount() == 0 ? View.GONE : View.VISIBLE);
            // The add button disappears once 14 slots exist; with no slots the caption and list
            // are hidden, leaving only the add button.
            addTimeSlotButton.setVisibility(
                    timeSlots.getValue().getCount() >= 14 ? View.GONE : View.VISIBLE);
        } else {
            timeSlotsCaption.setVisibility(View.GONE);
            timeSlotsView.setVisibility(View.GONE);
            addTimeSlotButton.setVisibility(View.GONE);
        }
    }

    /**
     * Formats start and end with two-digit fields, so 7:05 to 22:30 becomes "07:05 - 22:30".
     */
    private String getTimeDesc(final TimeSlot timeSlot) {
        return String.format(
                "%02d:%02d - %02d:%02d",
                timeSlot.getFrom().getHour(),
                timeSlot.getFrom().getMinute(),
                timeSlot.getTo().getHour(),
                timeSlot.getTo().getMinute());
    }

    /**
     * Lists the set days in week order and joins runs of consecutive days; with Monday, Tuesday,
     * Wednesday and Friday set, Monday is added, the inner loop counts two following days, i jumps
     * to Wednesday and " - " plus Wednesday is appended, then Friday stands alone after a comma.
     */
    private String getDayDesc(final TimeSlot timeSlot) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < DAY_OF_WEEKS.length; i++) {
            if (timeSlot.containsDayOfWeek(DAY_OF_WEEKS[i])) {
                if (stringBuilder.length() != 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(
                        Application.getInstance().getString(DAY_OF_WEEKS_RESID[i]));

                // Collapse consecutive days into a "first - last" range.
                int len = 0;
                for (; (i + len + 1 < DAY_OF_WEEKS.length) && timeSlot.containsDayOfWeek(
                        DAY_OF_WEEKS[i + len + 1]);
                     len++) ;
                if (len != 0) {
                    // Moving i to the last day of the run makes the outer loop continue after the
                    // range.
                    i += len;
                    stringBuilder.append(" - ");
                    stringBuilder.append(
                            Application.getInstance().getString(DAY_OF_WEEKS_RESID[i]));
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * timeSlot is a slot index, or ADD_TIME_SLOT to create one.
     */
    protected abstract void showAddEditTime(final int timeSlot);
}
