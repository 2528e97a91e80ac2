/*
 * Shows a row of selectable duration labels for a smart plug and keeps them in step with the
 * device's motion duration value. On resume each label is bound to one entry of a fixed duration
 * table. Tapping a label writes that entry to the device, and value-change notifications redraw
 * the selection. Whenever a cached or notified value is not in the table, the first table entry is
 * written back, so the device is moved onto one of the offered choices.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class MotionDurationFragment extends SmartDeviceFragment<SmartPlug> {
    private static final String TAG = Debug.getClassTag(MotionDurationFragment.class);

    /**
     * Durations written to and compared with the device. Index i pairs with the label id at index
     * i in DURATIONS_RESID, so both arrays must keep the same length and order.
     */
    private final static int[] DURATIONS = new int[]{3, 8, 28, 58, 118, 298};

    private final static int[] DURATIONS_RESID = new int[]{
            R.id.motion_duration_fragment_5s,
            R.id.motion_duration_fragment_10s,
            R.id.motion_duration_fragment_30s,
            R.id.motion_duration_fragment_1m,
            R.id.motion_duration_fragment_2m,
            R.id.motion_duration_fragment_5m,
    };

    /**
     * Rejects a null address up front. The address goes into the arguments bundle built by
     * createBundle and is later read back through getAddress.
     */
    public static MotionDurationFragment newInstance(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        MotionDurationFragment f = new MotionDurationFragment();
        Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.motion_duration_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();

        // The device is looked up by address on every resume. The click handlers and the listener
        // below all close over this one instance.
        final SmartPlug device = (SmartPlug) SmartPadApp.getInstance().getDevice(getAddress());
        final TextView[] durationViews = new TextView[DURATIONS.length];
        for (int i=0; i<DURATIONS.length; ++i) {
            // Copied into a final local so each anonymous click listener keeps its own index
            // instead of the loop variable.
            final int durationIndex = i;
            durationViews[i] = (TextView) view.findViewById(DURATIONS_RESID[i]);
            durationViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final ObservableValue.CapturedValue<Integer> motionDuration = device.motionDuration().captureValue();
                        // Writes only when a value is already cached and differs from the tapped
                        // entry. Tapping the selected label, or tapping before the first read
                        // completes, sends nothing. Example: the device holds 8 and the first
                        // label is tapped, so 3 is written.
                        if (motionDuration.hasValue() &&
                                motionDuration.getValue() != DURATIONS[durationIndex]) {
                            device.motionDuration().write(DURATIONS[durationIndex]);
                        }
                    } catch (final Exception exception) {
                        MessagePresenter.getInstance().showException(exception);
                    }

                }
            });
        }
        // On each change the labels are redrawn from a fresh capture rather than from the notified
        // value. If the notified value is outside the table, it is reset to DURATIONS[0].
        getEventsHelper().registerOnValueChangedListener(view, device.motionDuration(), new ObservableValue.OnValueChangedListener<Integer>() {
            @Override
            public void onValueChanged(final ObservableValue.CapturedValue<Integer> motionDuration) {
                showMotionDuration(durationViews, device.motionDuration().captureValue());
                if(motionDuration.hasValue())
                {
                    if(!isMotionDurationSupported(motionDuration.getValue()))
                    {
                        device.motionDuration().write(DURATIONS[0]);
                    }
                }

            }
        });


        // The first draw uses whatever the device has cached. With nothing cached no label is
        // selected and a read is requested; its result arrives through the listener above.
        final ObservableValue.CapturedValue<Integer> motionDuration = device.motionDuration().captureValue();

        showMotionDuration(durationViews, motionDuration);

        if (!motionDuration.hasValue()) {
            device.motionDuration().read();
        }
        else
        {
            // A cached value outside the table, such as 5, is replaced by writing 3.
            if(!isMotionDurationSupported(motionDuration.getValue()))
            {
                device.motionDuration().write(DURATIONS[0]);
            }
        }
    }

    /**
     * Marks as selected and bold only the label whose table entry equals the captured value; all
     * others become unselected and normal. With no value, or a value not in the table, no label is
     * selected.
     */
    private void showMotionDuration(TextView[] durationViews, ObservableValue.CapturedValue<Integer> motionDuration) {
        for (int i = 0; i < durationViews.length; ++i) {
            final boolean selected = motionDuration.hasValue() && motionDuration.getValue() == DURATIONS[i];
            durationViews[i].setSelected(selected);
            durationViews[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * Linear search of DURATIONS that returns true only on an exact match.
     */
    private boolean isMotionDurationSupported(int motionDuration)
    {
        for(int i=0;i<DURATIONS.length;i++)
        {
            if(DURATIONS[i]==motionDuration)
            {
                return true;
            }
        }

        return false;
    }
}
