/*
 * Shows a sensor's recorded motion history as a chart and a row of seven selectable tabs. Picking
 * a tab writes that tab's position to the device's sensor history value and highlights it. New
 * history values arriving through the value-changed callback redraw the chart. The callback is
 * registered in onResume and removed in onPause, so the chart is only updated while the fragment
 * is active. Subclasses supply the icons for the motion and no-motion states.
 */
package com.lorriro.smartpad.fragments.control.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.MotionHistory;
import com.lorriro.smartpad.devices.smartsensor.BaseSmartSensor;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.charts.MotionHistoryView;

import java.util.ArrayList;
import java.util.Arrays;

import pl.zalbeno.bluetoothle.ObservableValue;

public abstract class SensorMotionHistoryFragment extends SmartDeviceFragment<BaseSmartSensor> implements ObservableValue.OnValueChangedListener<MotionHistory> {



    private MotionHistoryView motionHistoryView;

    /**
     * A tab's position in this list is the byte written to the device, so order matters:
     * motion_history_1 sends 0 and motion_history_7 sends 6. mTextViews is filled in the same
     * order, so both lists share indexes.
     */
    ArrayList<Integer> mResIndex = new ArrayList<Integer>(Arrays.asList(R.id.motion_history_1, R.id.motion_history_2, R.id.motion_history_3, R.id.motion_history_4,  R.id.motion_history_5,  R.id.motion_history_6,  R.id.motion_history_7));
    ArrayList<TextView> mTextViews = new ArrayList<TextView>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sensort_motion_history_fragment, container, false);
        motionHistoryView = (MotionHistoryView)view.findViewById(R.id.motion_history_fragment_chart);
        motionHistoryView.setNoMotionBitmap(getNoMotionIconRes());
        motionHistoryView.setMotionBitmap(getMotionIconRes());

        // Draws any value already captured, so the chart is filled at once instead of waiting for
        // the next change.
        if (getDevice().getSensorHistory().captureValue().hasValue()) {
            motionHistoryView.setMotionHistory(getDevice().getSensorHistory().captureValue().getValue());
        }

        // onCreateView can run again on the same instance when the view is rebuilt, so old
        // TextViews are dropped to keep mTextViews aligned with mResIndex.
        mTextViews.clear();
        for (int res : mResIndex) {
            TextView textView = (TextView)view.findViewById(res);
            mTextViews.add(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeSelectState(view.getId());
                }
            });
        }

        // Every new view starts on the first tab, which also writes index 0 to the device.
        changeSelectState(R.id.motion_history_1);
        return view;
    }
    /**
     * Looks up the clicked id's position and ignores ids not in mResIndex. For example,
     * motion_history_3 gives index 2, which is written as a byte, then only that tab gets the
     * selected colours.
     */
    private void changeSelectState(int id) {
        int index = mResIndex.indexOf(id);
        if(index!=-1)
        {
            getDevice().getSensorHistory().write((byte) index);
            for(int i=0;i< mResIndex.size();i++)
            {
                TextView textView = mTextViews.get(i);
                if(i==index)
                {
                    setIndexStyle(textView,R.color.motion_history_fragment_text_selected,R.color.motion_history_fragment_background_selected);
                }
                else
                {
                    setIndexStyle(textView,R.color.motion_history_fragment_text_no_selected,R.color.motion_history_fragment_background);
                }
            }
        }
    }
    /**
     * colorId is resolved to a colour value for the text, while backgroundId is applied directly
     * as a background resource.
     */
    private void setIndexStyle(TextView textView,int colorId,int backgroundId) {
        textView.setTextColor(getResources().getColor(colorId));
        textView.setBackgroundResource(backgroundId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for history changes only while resumed.
        getDevice().getSensorHistory().setOnValueChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the listener stops value callbacks from reaching a paused fragment.
        getDevice().getSensorHistory().setOnValueChangedListener(null);
    }

    protected abstract int getMotionIconRes();
    protected abstract int getNoMotionIconRes();


    /**
     * Redraws the chart from the captured value passed in; an empty capture leaves the current
     * chart unchanged.
     */
    @Override
    public void onValueChanged(ObservableValue.CapturedValue<MotionHistory> oldValue) {
        if (oldValue.hasValue()) {
            motionHistoryView.setMotionHistory(oldValue.getValue());
        }
    }
}
