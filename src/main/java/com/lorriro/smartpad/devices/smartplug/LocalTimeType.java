/*
 * Converts the device's local-time characteristic between a Date and twelve ASCII digit bytes, two
 * each for year, month, day, hour, minute and second. On read, the current phone time is passed to
 * write in several cases: the value is null, it has the wrong length, it starts with the byte '0',
 * or it decodes to a time more than a minute away from the phone clock.
 */
package com.lorriro.smartpad.devices.smartplug;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.ByteConverter;

public class LocalTimeType extends CharacteristicValue<Date> {
    private static final String TAG = LocalTimeType.class.getSimpleName();

    public LocalTimeType(final BluetoothLeDevice device, final UUID uuid) {
        super("local time", device, uuid);
    }

    @Override
    protected Date getValueFromCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Stays null on the paths that only rewrite the clock, so callers get no value until a
        // later read decodes one.
        Date value = null;
        byte[] data = characteristic.getValue();

        if (data == null) {
            setupLocalTime();
        } else if (data.length != VALUE_LENGTH) {
            Log.e(TAG, String.format("Invalid length of the local time characteristic. Expected %d, actual %d.", VALUE_LENGTH, data.length));
            setupLocalTime();
        } else if (data[0] == VALUE_MISSING) {
            setupLocalTime();
        } else {
            // Starts from the current moment in the default time zone; milliseconds are never
            // overwritten, so they carry over from now.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, digitFromValue(data[0]) * 10 + digitFromValue(data[1]) + 2000);
            // Calendar months are zero-based, so the bytes '0','3' give 3 - 1 = 2, the third
            // month.
            calendar.set(Calendar.MONTH, digitFromValue(data[2]) * 10 + digitFromValue(data[3]) - 1);
            calendar.set(Calendar.DATE, digitFromValue(data[4]) * 10 + digitFromValue(data[5]));
            calendar.set(Calendar.HOUR_OF_DAY, digitFromValue(data[6]) * 10 + digitFromValue(data[7]));
            calendar.set(Calendar.MINUTE, digitFromValue(data[8]) * 10 + digitFromValue(data[9]));
            calendar.set(Calendar.SECOND, digitFromValue(data[10]) * 10 + digitFromValue(data[11]));

            boolean incorrect = isDataIncorrect(calendar.getTime());

            if (incorrect) {
                setupLocalTime();
            }

            // Even when the clock is rewritten, the decoded device time is what gets returned.
            value = calendar.getTime();
        }

        return value;
    }


    private boolean isDataIncorrect(final Date data) {
        Date now = new Date();

        // Tolerance is 60000 ms in either direction; a gap of exactly one minute still counts as
        // correct.
        return (Math.abs(now.getTime() - data.getTime()) > 60000);
    }

    private void setupLocalTime() {
        Date now = new Date();

        write(now);
    }

    @Override
    protected byte[] getCharacteristicFromValue(final Date value) {
        // A null Date encodes to null.
        byte[] result = null;

        if (value != null) {
            result = new byte[VALUE_LENGTH];

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(value);

            // Only years 2000 through 2099 fit the two year digits.
            int year = calendar.get(Calendar.YEAR) - 2000;
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // Splits each field into tens and units, so hour 9 becomes '0','9' and minute 45
            // becomes '4','5'.
            result[0] = digitToValue(year / 10);
            result[1] = digitToValue(year % 10);
            result[2] = digitToValue(month / 10);
            result[3] = digitToValue(month % 10);
            result[4] = digitToValue(day / 10);
            result[5] = digitToValue(day % 10);
            result[6] = digitToValue(hour / 10);
            result[7] = digitToValue(hour % 10);
            result[8] = digitToValue(minute / 10);
            result[9] = digitToValue(minute % 10);
            result[10] = digitToValue(second / 10);
            result[11] = digitToValue(second % 10);
        }

        return result;
    }

    private int digitFromValue(final byte value) {
        // Digit n travels as the byte '0' + n, so '7' decodes to 7.
        return ByteConverter.byteToInt(value) - VALUE_MISSING;
    }

    private byte digitToValue(final int value) {
        return ByteConverter.intToByte(value + VALUE_MISSING);
    }

    private static final int VALUE_LENGTH = 12;

    /**
     * The ASCII zero is the base for every digit and, in the first byte, the signal to reset the
     * clock.
     */
    private static final byte VALUE_MISSING = '0';
}
