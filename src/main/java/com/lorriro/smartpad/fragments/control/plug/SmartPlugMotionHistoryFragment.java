/*
 * Displays the plug's motion history in a chart view. On resume it subscribes to the device's
 * motion history value, draws whatever is cached, and then registers for device notifications of
 * that value. New history from the device reaches the chart through the listener; no explicit read
 * is requested.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.MotionHistory;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.charts.MotionHistoryView;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugMotionHistoryFragment extends SmartDeviceFragment<SmartPlug> {
    private static final String TAG = Debug.getClassTag(SmartPlugMotionHistoryFragment.class);

    public static SmartPlugMotionHistoryFragment newInstance(String address) {
        SmartPlugMotionHistoryFragment f = new SmartPlugMotionHistoryFragment();
        Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.motion_history_fragment, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();

        final View view = getView();
        // Takes the device from the base class, not from the app-wide lookup used by the other
        // plug screens.
        final SmartPlug device = super.getDevice();

        final MotionHistoryView motionHistoryView = (MotionHistoryView) view.findViewById(R.id.motion_history_fragment_chart);

        // The listener is registered with this fragment as its owner, not with the view as the
        // other plug screens do.
        getEventsHelper().registerOnValueChangedListener(this, device.motionHistory(), new ObservableValue.OnValueChangedListener<MotionHistory>() {
            @Override
            public void onValueChanged(final ObservableValue.CapturedValue<MotionHistory> motionHistory) {
                showMotionHistory(motionHistoryView, motionHistory);
            }
        });

        // The first draw uses cached data so the chart is not empty while waiting; with nothing
        // cached the chart is cleared.
        showMotionHistory(motionHistoryView, device.motionHistory().captureValue());

        // Registered after the listener, so values notified from this point on are delivered to
        // the chart.
        getEventsHelper().registerNotification(this, device.motionHistory());
    }

    /**
     * With no value the chart receives null and is cleared; a present value is passed through
     * unchanged.
     */
    private void showMotionHistory(final MotionHistoryView motionHistoryView, final ObservableValue.CapturedValue<MotionHistory> motionHistory) {
        if (motionHistory.hasValue()) {
            motionHistoryView.setMotionHistory(motionHistory.getValue());
        } else {
            motionHistoryView.setMotionHistory(null);
        }
    }
}
