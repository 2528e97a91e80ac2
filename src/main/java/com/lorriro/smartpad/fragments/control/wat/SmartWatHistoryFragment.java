/*
 * Shows SmartWat consumption and cost history charts. onResume refreshes the currency caption,
 * subscribes to the device's daily and monthly history values, draws whatever is already captured
 * and then requests fresh reads, so later results redraw through the listeners. One
 * WatConsumptionCharView shows daily or monthly history depending on mType, which two buttons
 * switch. The cost chart always shows monthly history, after calckCost has been run with the
 * stored high and low costs.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartwat.ConsumptionHistory;
import com.lorriro.smartpad.devices.smartwat.CostStorageImp;
import com.lorriro.smartpad.devices.smartwat.ICostStorage;
import com.lorriro.smartpad.devices.smartwat.MonthlyConsumptionHistory;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.ui.charts.ConsumptionCharView;
import com.lorriro.smartpad.ui.charts.WatConsumptionCharView;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartWatHistoryFragment extends SmartDeviceFragment<SmartWat> {
    /**
     * mType starts at 0, so a new fragment shows DAY.
     */
    private static final int DAY = 0;
    private static final int MONTHLY = 1;

    private TextView mDescription;
    private WatConsumptionCharView mWatConsumptionCharView;
    private int mType;
    private ConsumptionCharView mCostConsumptionCharView;
    private ICostStorage mCostStorage;

    public static SmartWatHistoryFragment newInstance(String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        SmartWatHistoryFragment fragment = new SmartWatHistoryFragment();
        Bundle args = fragment.createBundle(address);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_wat_history_fragment, null);
        // Storage is read again on each onResume, so the caption and costs pick up values saved on
        // the cost screen.
        mCostStorage = new CostStorageImp(getActivity());

        view.findViewById(R.id.monthly).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceWith(MONTHLY);
            }
        });
        view.findViewById(R.id.day).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceWith(DAY);
            }
        });
        mDescription= (TextView) view.findViewById(R.id.cost_history_fragment_caption);
        mCostConsumptionCharView = (ConsumptionCharView) view.findViewById(R.id.smart_wat_history_fragment_cost_history_chart);
        mWatConsumptionCharView = (WatConsumptionCharView) view.findViewById(R.id.smart_wat_history_fragment_consumctio_history_chart);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mDescription.setText(getString(R.string.cost_history_fragment_caption, mCostStorage.getCurrency()));
        // Daily updates that arrive while MONTHLY is shown are dropped here; replaceWith redraws
        // from the captured value when the user switches back.
        getEventsHelper().registerOnValueChangedListener(this, getDevice().consumptionHistory(), new ObservableValue.OnValueChangedListener<ConsumptionHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<ConsumptionHistory> capturedValue) {
                if (mType == DAY) {
                    showConsumptionHistory(capturedValue);
                }
            }
        });
        getEventsHelper().registerOnValueChangedListener(this, getDevice().monthlyConsumptionHistory(), new ObservableValue.OnValueChangedListener<MonthlyConsumptionHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<MonthlyConsumptionHistory> capturedValue) {
                // The cost is computed on the history object before the cost chart is given it, so
                // the chart draws with current cost values.
                countCost(capturedValue);
                showCostConsumptionHistory(capturedValue);
                if (mType == MONTHLY) {
                    showMonthlyConsumptionHistory(capturedValue);
                }
            }
        });
        // The last captured values are drawn at once, and the charts are cleared when no value
        // exists yet, until the reads below finish.
        ObservableValue.CapturedValue<MonthlyConsumptionHistory> monthlyHistory = getDevice().monthlyConsumptionHistory().captureValue();
        countCost(monthlyHistory);
        showCostConsumptionHistory(monthlyHistory);
        if (mType == DAY) {
            showConsumptionHistory(getDevice().consumptionHistory().captureValue());
        } else {
            showMonthlyConsumptionHistory(monthlyHistory);
        }
        // The reads are sent only after the listeners are registered, so their results reach them.
        getDevice().consumptionHistory().read();
        getDevice().monthlyConsumptionHistory().read();
    }

    private void countCost(ObservableValue.CapturedValue<MonthlyConsumptionHistory> monthlyHistory) {
        // With no value there is nothing to price; showCostConsumptionHistory then clears the cost
        // chart.
        if (monthlyHistory.hasValue()) {
            monthlyHistory.getValue().calckCost(mCostStorage.getHighCost(), mCostStorage.getLowCost());
        }
    }

    private void replaceWith(int type) {
        // Clicking the button of the type already shown does nothing.
        if (mType != type) {
            mType = type;
            if (mType == DAY) {
                showConsumptionHistory(getDevice().consumptionHistory().captureValue());
            } else {
                showMonthlyConsumptionHistory(getDevice().monthlyConsumptionHistory().captureValue());
            }
        }
    }

    private void showConsumptionHistory(ObservableValue.CapturedValue<ConsumptionHistory> temperatureHistory) {
        if (temperatureHistory.hasValue()) {
            mWatConsumptionCharView.setConsumptionHistory(temperatureHistory.getValue());
        } else {
            // Passing null clears the chart when the device has not yet given a daily history.
            mWatConsumptionCharView.setConsumptionHistory(null);
        }
    }

    private void showMonthlyConsumptionHistory(ObservableValue.CapturedValue<MonthlyConsumptionHistory> temperatureHistory) {
        if (temperatureHistory.hasValue()) {
            // The monthly history goes to the same chart setter as the daily one, so this one
            // chart draws both kinds.
            mWatConsumptionCharView.setConsumptionHistory(temperatureHistory.getValue());
        } else {
            mWatConsumptionCharView.setConsumptionHistory(null);
        }
    }

    private void showCostConsumptionHistory(ObservableValue.CapturedValue<MonthlyConsumptionHistory> temperatureHistory) {
        if (temperatureHistory.hasValue()) {
            mCostConsumptionCharView.setConsumptionHistory(temperatureHistory.getValue());
        } else {
            mCostConsumptionCharView.setConsumptionHistory(null);
        }
    }
}
