/*
 * Lets the user edit two daily low-rate periods, F and S, plus the low cost, high cost and
 * currency for a SmartWat device. Each of the four time labels opens a time picker that starts at
 * that end's current time. A picked time is accepted only if the two periods would then share no
 * minute. It is then saved through ICostStorage and written to the device by refreshValue. The
 * cost and currency fields save to storage on every text change. setupActive must run after all
 * four labels are found, because it sets their text.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartwat.CostStorageImp;
import com.lorriro.smartpad.devices.smartwat.ICostStorage;
import com.lorriro.smartpad.devices.smartwat.LowRateChangeTimes;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.utils.TextChangedListener;

import java.util.Calendar;

public class SmartWatCostFragment extends SmartDeviceFragment<SmartWat> {
    private TextView mTvBeginF;
    private TextView mTvEndF;
    private TextView mTvBeginS;
    private TextView mTvEndS;

    private EditText mEditLow;
    private EditText mEditHight;
    private EditText mEditCostCurence;

    private ICostStorage mICostStorage;
    /**
     * The four calendars hold the current ends of the F and S periods. Only hour and minute
     * matter, since minutesSinceMidnight and the short time format read nothing else.
     */
    private Calendar mBeginF;
    private Calendar mEndF;
    private Calendar mBeginS;
    private Calendar mEndS;

    /**
     * Unlike the history fragment, this does not check the address for null before building the
     * arguments.
     */
    public static SmartWatCostFragment newInstance(String address) {
        SmartWatCostFragment fragment = new SmartWatCostFragment();
        Bundle args = fragment.createBundle(address);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_wat_settings_cost, null);
        // Created before any listener or setupActive can use it; every later read and save goes
        // through this one instance.
        mICostStorage = new CostStorageImp(getActivity());

        mTvBeginF = (TextView) view.findViewById(R.id.period_f_begin);
        mTvBeginF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mBeginF is read when the label is clicked, so the picker opens at the last
                // accepted value, not at the value from view creation.
                showDialog(mBeginF, new CustomOnTimeSetListener() {
                    @Override
                    void onTimeSet(Calendar cal) {
                        // Only this end is swapped for the candidate and the other three current
                        // ends are kept, so the check tests the periods as they would become. On
                        // overlap, the field, the label and the storage all stay unchanged.
                        if (isOverlap(cal, mEndF, mBeginS, mEndS)) {
                            showOverlapMessage();
                        } else {
                            mBeginF = cal;
                            mTvBeginF.setText(getTextTime(cal));
                            refreshValue();
                        }
                    }
                });
            }
        });

        mTvEndF = (TextView) view.findViewById(R.id.period_f_end);
        mTvEndF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(mEndF, new CustomOnTimeSetListener() {
                    @Override
                    void onTimeSet(Calendar cal) {
                        // Same check as above, with the candidate in the F end slot.
                        if (isOverlap(mBeginF, cal, mBeginS, mEndS)) {
                            showOverlapMessage();
                        } else {
                            mEndF = cal;
                            mTvEndF.setText(getTextTime(cal));
                            refreshValue();
                        }
                    }
                });
            }
        });

        mTvBeginS = (TextView) view.findViewById(R.id.period_s_begin);
        mTvBeginS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(mBeginS, new CustomOnTimeSetListener() {
                    @Override
                    void onTimeSet(Calendar cal) {
                        // The S period is tested against the current F period, so either period
                        // can be moved while the other stays fixed.
                        if (isOverlap(mBeginF, mEndF, cal, mEndS)) {
                            showOverlapMessage();
                        } else {
                            mBeginS = cal;
                            mTvBeginS.setText(getTextTime(cal));
                            refreshValue();
                        }
                    }
                });
            }
        });

        mTvEndS = (TextView) view.findViewById(R.id.period_s_end);
        mTvEndS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(mEndS, new CustomOnTimeSetListener() {
                    @Override
                    void onTimeSet(Calendar cal) {
                        if (isOverlap(mBeginF, mEndF, mBeginS, cal)) {
                            showOverlapMessage();
                        } else {
                            mEndS = cal;
                            mTvEndS.setText(getTextTime(cal));
                            refreshValue();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.cost_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Begin and end both at 00:00 give a zero-length period. overlapMinutes() then
                // returns 0 for it, so it can never overlap the other one.
                mBeginF = getCleanCalendar();
                mEndF = getCleanCalendar();
                mTvBeginF.setText(getTextTime(mBeginF));
                mTvEndF.setText(getTextTime(mEndF));
                // Saves and writes even if the period was already zero-length, so the device gets
                // the new times anyway.
                refreshValue();
            }
        });
        // No overlap check is needed here, for the same zero-length reason as the F reset.
        view.findViewById(R.id.cost_reset_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBeginS = getCleanCalendar();
                mEndS = getCleanCalendar();
                mTvBeginS.setText(getTextTime(mBeginS));
                mTvEndS.setText(getTextTime(mEndS));
                refreshValue();
            }
        });

        mEditLow = (EditText) view.findViewById(R.id.edit_cost_low);
        // The text is set before the listener is added, so loading the stored value does not save
        // it straight back.
        mEditLow.setText(String.valueOf(mICostStorage.getLowCost()));
        mEditLow.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                Float value;
                try {
                    // Empty text saves 0. Text that Float cannot parse, such as "-" while a
                    // negative number is being typed, returns early, so storage keeps the last
                    // valid value.
                    value = s.length() == 0 ? 0 : Float.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                mICostStorage.saveLowCost(value);
            }
        });
        mEditHight = (EditText) view.findViewById(R.id.edit_cost_high);
        mEditHight.setText(String.valueOf(mICostStorage.getHighCost()));
        mEditHight.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                Float value;
                try {
                    value = s.length() == 0 ? 0 : Float.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                mICostStorage.saveHighCost(value);
            }
        });
        mEditCostCurence = (EditText) view.findViewById(R.id.edit_cost_currency);
        mEditCostCurence.setText(mICostStorage.getCurrency());
        mEditCostCurence.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable s) {
                // Saved as raw text, with no trimming or validation; an empty currency is stored
                // as it is.
                mICostStorage.saveCurrency(s.toString());
            }
        });

        // Loading the stored times does not call refreshValue, so opening the screen writes
        // nothing to the device.
        setupActive(mICostStorage.getLowRateChangeTimes());
        return view;
    }

    /**
     * Builds a new LowRateChangeTimes from all four current ends, even when only one changed. It
     * saves this locally first and then writes the same object to the device.
     */
    private void refreshValue() {
        LowRateChangeTimes lowRateChangeTimes = new LowRateChangeTimes();
        lowRateChangeTimes.setBeginF(mBeginF);
        lowRateChangeTimes.setBeginS(mBeginS);
        lowRateChangeTimes.setEndF(mEndF);
        lowRateChangeTimes.setEndS(mEndS);
        mICostStorage.saveLowRateChangeTime(lowRateChangeTimes);
        getDevice().lowRateChangeTime().write(lowRateChangeTimes);
    }

    private void setupActive(LowRateChangeTimes times) {
        mBeginF = times.getBeginF();
        mEndF = times.getEndF();
        mBeginS = times.getBeginS();
        mEndS = times.getEndS();
        mTvBeginF.setText(getTextTime(mBeginF));
        mTvEndF.setText(getTextTime(mEndF));
        mTvBeginS.setText(getTextTime(mBeginS));
        mTvEndS.setText(getTextTime(mEndS));
    }

    /**
     * The result is true only when the periods share at least one minute. Periods that just touch,
     * such as 22:00–06:00 and 06:00–08:00, share 0 minutes and are allowed.
     */
    private boolean isOverlap(Calendar beginF, Calendar endF, Calendar beginS, Calendar endS) {
        int fStart = minutesSinceMidnight(beginF);
        int fEnd = minutesSinceMidnight(endF);
        int sStart = minutesSinceMidnight(beginS);
        int sEnd = minutesSinceMidnight(endS);

        int overlap = overlapMinutes(fStart, fEnd, sStart, sEnd);

        return overlap > 0;
    }

    // Minutes shared by two day periods; a period whose start is after its end wraps past midnight.
    static int overlapMinutes(int fStart, int fEnd, int sStart, int sEnd) {
        // A wrapping period is split at midnight into two plain parts, and the parts are summed.
        // Example: F 22:00–06:00 (1320, 360) against S 05:00–07:00 (300, 420) splits into
        // 1320–1440, which gives min(1440,420)−max(1320,300) < 0, so 0, and 0–360, which gives
        // min(360,420)−max(0,300) = 60. The total is 60, an overlap. Equal start and end counts as
        // an empty period, not a full day.
        return fStart > fEnd ? overlapMinutes(fStart, 24 * 60, sStart, sEnd) + overlapMinutes(0, fEnd, sStart, sEnd) :
                sStart > sEnd ? overlapMinutes(fStart, fEnd, sStart, 24 * 60) + overlapMinutes(fStart, fEnd, 0, sEnd) :
                        Math.max(0, Math.min(fEnd, sEnd) - Math.max(fStart, sStart));
    }

    private int minutesSinceMidnight(Calendar time){
        // Date, seconds and milliseconds are ignored, so calendars made on different days still
        // compare by time of day only.
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    private void showOverlapMessage() {
        // The dialog only informs the user. The rejected time has already been dropped, and OK
        // just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.smart_wat_rate_overlap)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Keeps today's date, and seconds and milliseconds from the current time; only hour and minute
     * are set to zero, and nothing here reads the other fields.
     */
    private Calendar getCleanCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        return cal;
    }

    private void showDialog(Calendar calendar, CustomOnTimeSetListener listener) {
        // Whether the picker shows 12-hour or 24-hour time follows the device's system setting.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), listener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.show();
    }

    private String getTextTime(Calendar cal) {
        // Uses the default locale's short time style, so the same time may show as "22:30" or
        // "10:30 PM".
        java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        return format.format(cal.getTime());
    }

    /**
     * Turns the picker's hour and minute into a Calendar, so the four label handlers can share the
     * overlap and save steps on Calendar values.
     */
    private abstract class CustomOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // A fresh Calendar each time means the candidate is never the same object as a stored
            // end, so a rejected pick changes nothing.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            onTimeSet(cal);
        }

        abstract void onTimeSet(Calendar cal);
    }
}
