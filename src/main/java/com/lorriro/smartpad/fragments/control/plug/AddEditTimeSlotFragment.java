/*
 * Builds a shared screen for creating or editing one entry of a device's time-slot list, with
 * subclasses supplying the device through getTimeSlotDevice. The fragment arguments carry an index
 * that picks the entry, and -1 means a new entry. onResume reads the current list once and fills
 * the hour, ten-minute and weekday controls from the chosen entry. It wires listeners that re-run
 * validateFromTo after every change, so add/save is enabled only for a usable slot. Saving or
 * removing changes that captured list, writes the whole list back and pops the back stack.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorriro.smartpad.OnDeviceDisconnectedListener;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.TimeSlotDevice;
import com.lorriro.smartpad.devices.smartplug.HourMinute;
import com.lorriro.smartpad.devices.smartplug.TimeSlot;
import com.lorriro.smartpad.devices.smartplug.TimeSlots;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.NumberPickerHelper;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * The abstract fragment which allows adding and editing time slots.
 */
public abstract class AddEditTimeSlotFragment<T extends SmartDevice> extends SmartDeviceFragment<T> {
    private static final String TAG = Debug.getClassTag(AddEditTimeSlotFragment.class);
    /**
     * Argument key for the edited slot's position in the list; -1 marks a new slot, as
     * isNewTimeSlot checks.
     */
    protected static final String TIME_SLOT_INDEX = "time_slot_index";

    /**
     * Set only when the hosting activity implements the interface; while it stays null, onResume
     * registers no disconnect watcher.
     */
    private OnDeviceDisconnectedListener mDeviceDisconnectedListener = null;

    /**
     * Reads the index from the fragment arguments, so they must be set before this runs. If the
     * key is absent, Bundle.getInt returns 0, which would edit the first slot rather than create
     * one.
     */
    public int getTimeSlotIndex() {
        return (int) getArguments().getInt(TIME_SLOT_INDEX);
    }

    public boolean isNewTimeSlot() {
        return getTimeSlotIndex() == -1;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        // Any exception while attaching is shown to the user instead of propagating, which leaves
        // the listener unset.
        try {
            super.onAttach(activity);

            if (activity instanceof OnDeviceDisconnectedListener) {
                mDeviceDisconnectedListener = (OnDeviceDisconnectedListener) activity;
            }
        } catch (Exception exception) {
            MessagePresenter.getInstance().showException(exception);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View result = inflater.inflate(R.layout.add_edit_time_slot_fragment, container, false);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final TimeSlotDevice timeSlotDevice = getTimeSlotDevice();
        final T device = getDevice();

        // Captured once per resume; the remove and save handlers below modify this same list
        // object and write it back whole.
        TimeSlots timeSlots = timeSlotDevice.timeSlots().captureValue().getValue();

        TextView deviceName = (TextView) view.findViewById(R.id.device_name);
        deviceName.setText(device.getName());
        final NumberPicker fromHour = (NumberPicker) view.findViewById(R.id.add_edit_time_slot_fragment_from_hour);
        final NumberPicker fromMinute = (NumberPicker) view.findViewById(R.id.add_edit_time_slot_fragment_from_minute);
        final NumberPicker toHour = (NumberPicker) view.findViewById(R.id.add_edit_time_slot_fragment_to_hour);
        final NumberPicker toMinute = (NumberPicker) view.findViewById(R.id.add_edit_time_slot_fragment_to_minute);
        final TextView mondayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_monday);
        final TextView tuesdayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_tuesday);
        final TextView wednesdayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_wednesday);
        final TextView thursdayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_thursday);
        final TextView fridayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_friday);
        final TextView saturdayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_saturday);
        final TextView sundayTextView = (TextView) view.findViewById(R.id.add_edit_time_slot_fragment_sunday);
        final Button addSaveButton = (Button) view.findViewById(R.id.add_edit_time_slot_fragment_add_save);
        final Button removeButton = (Button) view.findViewById(R.id.add_edit_time_slot_fragment_remove);

        // Disconnect events are forwarded only when onAttach found a listener in the activity.
        if (mDeviceDisconnectedListener != null) {
            getEventsHelper().registerOnStateChangedListener(view, device, new BluetoothLeDevice.OnStateChangeListener() {
                @Override
                public void onStateChanged() {
                    // State 0 means the device got disconnected.
                    if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
                        mDeviceDisconnectedListener.onDeviceDisconnected(device);
                    }
                }
            });
        }

        // The minute pickers hold tens of minutes: picker value 3 stands for 30 minutes, so reads
        // below divide by 10 and writes multiply by 10.
        NumberPickerHelper.cofigureAllHoursDisplay(fromHour);
        NumberPickerHelper.cofigureAllHoursDisplay(toHour);
        NumberPickerHelper.cofigureEveryTenMinutesDisplay(fromMinute);
        NumberPickerHelper.cofigureEveryTenMinutesDisplay(toMinute);

        // A new slot starts at 00:00 to 00:00, which validateFromTo rejects until the times
        // differ; the weekday views keep whatever state the layout gives them. Remove is hidden
        // because there is nothing to delete yet.
        if (isNewTimeSlot()) {
            fromHour.setValue(0);
            fromMinute.setValue(0);
            toHour.setValue(0);
            toMinute.setValue(0);

            addSaveButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
        } else {
            // getItem uses the argument index directly, so it must be a valid position in the
            // captured list.
            TimeSlot timeSlot = timeSlots.getItem(getTimeSlotIndex());

            fromHour.setValue(timeSlot.getFrom().getHour());
            // Integer division drops the remainder: 45 minutes becomes picker value 4, and saving
            // later writes 4 * 10 = 40.
            fromMinute.setValue(timeSlot.getFrom().getMinute() / 10);
            toHour.setValue(timeSlot.getTo().getHour());
            toMinute.setValue(timeSlot.getTo().getMinute() / 10);

            // Days of week are bit flags, Monday first.
            setDayOfWeekView(mondayTextView, timeSlot.containsDayOfWeek(1));
            setDayOfWeekView(tuesdayTextView, timeSlot.containsDayOfWeek(2));
            setDayOfWeekView(wednesdayTextView, timeSlot.containsDayOfWeek(4));
            setDayOfWeekView(thursdayTextView, timeSlot.containsDayOfWeek(8));
            setDayOfWeekView(fridayTextView, timeSlot.containsDayOfWeek(16));
            setDayOfWeekView(saturdayTextView, timeSlot.containsDayOfWeek(32));
            setDayOfWeekView(sundayTextView, timeSlot.containsDayOfWeek(64));

            addSaveButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
        }

        // One shared listener for all seven weekday views flips the clicked view's selected state,
        // then revalidates so the button reflects the new set of days.
        View.OnClickListener selectedChanger = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setDayOfWeekView((TextView) v, !v.isSelected());

                    validateFromTo(addSaveButton, fromHour, fromMinute, toHour, toMinute,
                                   mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView);
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        };
        mondayTextView.setOnClickListener(selectedChanger);
        tuesdayTextView.setOnClickListener(selectedChanger);
        wednesdayTextView.setOnClickListener(selectedChanger);
        thursdayTextView.setOnClickListener(selectedChanger);
        fridayTextView.setOnClickListener(selectedChanger);
        saturdayTextView.setOnClickListener(selectedChanger);
        sundayTextView.setOnClickListener(selectedChanger);

        // A change on any of the four time pickers re-checks the same rule as a weekday click.
        NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    validateFromTo(addSaveButton, fromHour, fromMinute, toHour, toMinute,
                                   mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView);
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        };
        fromHour.setOnValueChangedListener(valueChangedListener);
        fromMinute.setOnValueChangedListener(valueChangedListener);
        toHour.setOnValueChangedListener(valueChangedListener);
        toMinute.setOnValueChangedListener(valueChangedListener);

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Removes by the argument index from the captured list, writes the full list,
                    // and only then pops back. If the write throws, the error is shown and the
                    // user stays on this screen.
                    timeSlots.removeItem(getTimeSlotIndex());

                    getTimeSlotDevice().timeSlots().write(timeSlots);

                    getFragmentManager().popBackStack();
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        addSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A new slot is built from the picker values and appended, while an existing
                    // one is edited in place inside the captured list. Both paths copy the weekday
                    // selection, which also clears any days not selected.
                    if (isNewTimeSlot()) {
                        TimeSlot timeSlot = new TimeSlot(new HourMinute(fromHour.getValue(), fromMinute.getValue() * 10),
                                                         new HourMinute(toHour.getValue(), toMinute.getValue() * 10));

                        applySelectedDaysOfWeek(timeSlot,
                          mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView);

                        timeSlots.addItem(timeSlot);
                    } else {
                        TimeSlot timeSlot = timeSlots.getItem(getTimeSlotIndex());

                        timeSlot.setFrom(new HourMinute(fromHour.getValue(), fromMinute.getValue() * 10));
                        timeSlot.setTo(new HourMinute(toHour.getValue(), toMinute.getValue() * 10));

                        applySelectedDaysOfWeek(timeSlot,
                          mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView);
                    }

                    // The whole list is written in both cases before the screen is popped, so a
                    // failure at any step leaves the user here with the error shown.
                    getTimeSlotDevice().timeSlots().write(timeSlots);

                    getFragmentManager().popBackStack();
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Runs once so the button's enabled state matches the initial picker values and weekday
        // selection before any user input.
        validateFromTo(addSaveButton, fromHour, fromMinute, toHour, toMinute,
                       mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView);
    }

    /**
     * The selected state is what records the chosen days; bold text only mirrors it, and later
     * checks read isSelected rather than the typeface.
     */
    private void setDayOfWeekView(TextView dayOfWeekView, boolean selected) {
        dayOfWeekView.setSelected(selected);
        dayOfWeekView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Maps each weekday view to its flag, doubling from Monday at 1 to Sunday at 64, and writes
     * the current selection into the slot.
     */
    private void applySelectedDaysOfWeek(TimeSlot timeSlot,
                                         TextView mondayTextView, TextView tuesdayTextView, TextView wednesdayTextView, TextView thursdayTextView,
                                         TextView fridayTextView, TextView saturdayTextView, TextView sundayTextView) {
        applySelectedDayOfWeek(timeSlot, mondayTextView, 1);
        applySelectedDayOfWeek(timeSlot, tuesdayTextView, 2);
        applySelectedDayOfWeek(timeSlot, wednesdayTextView, 4);
        applySelectedDayOfWeek(timeSlot, thursdayTextView, 8);
        applySelectedDayOfWeek(timeSlot, fridayTextView, 16);
        applySelectedDayOfWeek(timeSlot, saturdayTextView, 32);
        applySelectedDayOfWeek(timeSlot, sundayTextView, 64);
    }

    /**
     * Removing as well as adding means that unchecking a day on an existing slot clears its flag
     * instead of leaving it set.
     */
    private void applySelectedDayOfWeek(TimeSlot timeSlot, TextView dayOfWeekView, int dayOfWeek) {
        if (dayOfWeekView.isSelected()) {
            timeSlot.addDayOfWeek(dayOfWeek);
        } else {
            timeSlot.removeDayOfWeek(dayOfWeek);
        }
    }

    /**
     * Enables add/save only when start and end differ in hour or in tens of minutes and at least
     * one day is selected. A start later than the end is not rejected: 22:00 to 06:00 passes,
     * while 08:30 to 08:30 fails.
     */
    private void validateFromTo(Button addSaveButton, NumberPicker fromHour, NumberPicker fromMinute,
                                NumberPicker toHour, NumberPicker toMinute,
                                TextView mondayTextView, TextView tuesdayTextView, TextView wednesdayTextView, TextView thursdayTextView,
                                TextView fridayTextView, TextView saturdayTextView, TextView sundayTextView) {
        addSaveButton.setEnabled( ((fromHour.getValue() != toHour.getValue()) || (fromMinute.getValue() != toMinute.getValue())) &&
          areSelectedDaysOfWeek(mondayTextView, tuesdayTextView, wednesdayTextView, thursdayTextView, fridayTextView, saturdayTextView, sundayTextView) );
    }

    /**
     * True as soon as any of the seven views is selected; false only when none are.
     */
    private boolean areSelectedDaysOfWeek(TextView mondayTextView, TextView tuesdayTextView, TextView wednesdayTextView, TextView thursdayTextView,
                                          TextView fridayTextView, TextView saturdayTextView, TextView sundayTextView) {
        return  mondayTextView.isSelected() ||
                tuesdayTextView.isSelected() ||
                wednesdayTextView.isSelected() ||
                thursdayTextView.isSelected() ||
                fridayTextView.isSelected() ||
                saturdayTextView.isSelected() ||
                sundayTextView.isSelected();
    }

    /**
     * Subclasses return the device whose time-slot list is read and written; onResume calls it on
     * every resume, and the button handlers call it again at write time.
     */
    protected abstract TimeSlotDevice getTimeSlotDevice();
}
