package com.lorriro.smartpad.ui;

import android.widget.NumberPicker;

/**
 * Sets up time pickers. The picker's own value is the index of the displayed entry, the returned
 * provider reads and writes the real value: on a ten-minute picker index 3 shows "30" and the
 * provider gives 30.
 */
public final class NumberPickerHelper {

    private static final int HOURS = 24;
    private static final int MINUTES = 60;
    private static final int MINUTES_STEP_TEN = 10;

    private NumberPickerHelper() {
    }

    /**
     * Real value of a configured picker.
     */
    public interface INumberPickerValueProvider {
        int getValue();

        void setValue(int value);
    }

    /**
     * 0 to 23, shown as "00" to "23".
     */
    public static INumberPickerValueProvider cofigureAllHoursDisplay(NumberPicker numberPicker) {
        return configure(numberPicker, HOURS, 1);
    }

    /**
     * 0 to 59, shown as "00" to "59".
     */
    public static INumberPickerValueProvider cofigureAllMinutesDisplay(NumberPicker numberPicker) {
        return configure(numberPicker, MINUTES, 1);
    }

    /**
     * Indexes 0 to 5, shown as "00", "10" ... "50".
     */
    public static INumberPickerValueProvider cofigureEveryTenMinutesDisplay(NumberPicker numberPicker) {
        return configure(numberPicker, MINUTES / MINUTES_STEP_TEN, MINUTES_STEP_TEN);
    }

    private static INumberPickerValueProvider configure(final NumberPicker numberPicker, int count, final int step) {
        String[] displayedValues = new String[count];
        for (int i = 0; i < count; i++) {
            displayedValues[i] = String.format("%02d", i * step);
        }

        // Displayed values are cleared first, because the range may not be longer than them.
        numberPicker.setDisplayedValues(null);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(count - 1);
        numberPicker.setDisplayedValues(displayedValues);

        return new INumberPickerValueProvider() {
            @Override
            public int getValue() {
                return numberPicker.getValue() * step;
            }

            @Override
            public void setValue(int value) {
                numberPicker.setValue(value / step);
            }
        };
    }
}
