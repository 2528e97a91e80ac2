/*
 * Shows a SmartClim's temperature or humidity as a bar graph of recent history, with min, max and
 * current-value labels; a button switches between the two. The active WorkMode decides what is
 * drawn: listeners are registered for both quantities, but each handler ignores updates for the
 * inactive one. changeMode swaps the mode and redraws from values captured from the device at that
 * moment. showHistory then averages the mode's history, newest first, into bars about two hours
 * apart. valuesHadChanged scales the graph and labels from the filled bars.
 */
package com.lorriro.smartpad.wear.fragment.device.clim;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartclim.TemperatureHistory;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.HumidityUtils;
import com.lorriro.smartpad.utils.TemperatureUtils;
import com.lorriro.smartpad.wear.fragment.device.SmartDeviceMainWearFragment;
import com.lorriro.smartpad.wear.view.BarGraphView;

import java.util.Calendar;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartClimHistoryWearFragment extends SmartDeviceMainWearFragment<SmartClim> {

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, or two hours. A reading at least this far from the
     * current bar's anchor time starts a new bar.
     */
    private static final long DISTANCE_BETTWEN_TO_TIMES = 2 * 60 * 60 * 1000;
    /**
     * Upper limit on bars; fewer are used when the history has fewer entries.
     */
    private static final int MAX_BAR = 12;
    /**
     * Values returned by WorkMode.getType; they are compared to route updates and to choose which
     * mode the button switches to.
     */
    private static final int TEMPERATURE_MODE = 0;
    private static final int HUMIDITY_MODE = 1;
    private static final String TAG = Debug.getClassTag(SmartClimHistoryWearFragment.class);
    private TextView mMaxTextView;
    private TextView mMinTextView;
    private TextView mActualValue;
    private TextView mMainTextView;
    /**
     * Replaced by changeMode in onCreateView before any history is drawn.
     */
    private WorkMode mMode = new TemperatureMode();
    private BarGraphView mBarGraphView;
    private Button mChangeModeButton;
    /**
     * Number of leading bars that received at least one reading in the last showHistory pass.
     */
    private int mFilledBars;

    /**
     * Rejects a null address and stores it in the fragment arguments through createBundle.
     */
    public static SmartClimHistoryWearFragment newInstance(String address) {
        if (address == null)
            throw new IllegalArgumentException("address is missing.");
        SmartClimHistoryWearFragment ret = new SmartClimHistoryWearFragment();
        ret.setArguments(ret.createBundle(address));
        return ret;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weather_station_fragment, container, false);
        this.mMainTextView = (TextView) view.findViewById(R.id.weather_station_main_text);
        this.mBarGraphView = (BarGraphView) view.findViewById(R.id.weather_station_bar_graph);
        this.mMinTextView = (TextView) view.findViewById(R.id.weather_station_min_value);
        this.mMaxTextView = (TextView) view.findViewById(R.id.weather_station_max_value);
        this.mActualValue = (TextView) view.findViewById(R.id.weather_station_actual_value);
        this.mChangeModeButton = (Button) view.findViewById(R.id.weather_station_change_mode_button);

        // Runs before the listeners are registered, so the screen is filled from values captured
        // now rather than waiting for the first change.
        changeMode(new TemperatureMode());

        // Listeners are registered against this fragment for both quantities. The show methods
        // drop updates that don't match the current mode, so a mode switch needs no new
        // registration.
        this.getEventsHelper().registerOnValueChangedListener(this, this.getDevice().temperatureHistory(), new ObservableValue.OnValueChangedListener<TemperatureHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
                showTemperatureHistory(temperatureHistory);
            }
        });

        this.getEventsHelper().registerOnValueChangedListener(this, this.getDevice().temperature(), new ObservableValue.OnValueChangedListener<Float>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Float> floatCapturedValue) {
                showActualTemperatureValue(floatCapturedValue);
            }
        });

        this.getEventsHelper().registerOnValueChangedListener(this, this.getDevice().humidityHistory(), new ObservableValue.OnValueChangedListener<HumidityHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<HumidityHistory> temperatureHistory) {
                showHumidityHistory(temperatureHistory);
            }
        });

        this.getEventsHelper().registerOnValueChangedListener(this, this.getDevice().humidity(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> floatCapturedValue) {
                showActualHumidityValue(floatCapturedValue);
            }
        });

        this.mChangeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode: humidity switches to temperature, and any other mode switches
                // to humidity.
                changeMode(mMode.getType() == HUMIDITY_MODE ? new TemperatureMode() : new HumidityMode());
            }
        });
        return view;
    }

    /**
     * Each call stores a fresh mode object, whose history is empty until the show method below
     * sets it. It then redraws the graph, the current value and the title, and labels the button
     * with the mode it would switch to.
     */
    private void changeMode(WorkMode mode) {
        this.mMode = mode;

        if (this.mMode.getType() == TEMPERATURE_MODE) {
            showTemperatureHistory(getDevice().temperatureHistory().captureValue());
            showActualTemperatureValue(getDevice().temperature().captureValue());
            changeMainText(R.string.temperature);
            changeButtonDescription(R.string.humidity);
        } else if (this.mMode.getType() == HUMIDITY_MODE) {
            showHumidityHistory(getDevice().humidityHistory().captureValue());
            showActualHumidityValue(getDevice().humidity().captureValue());
            changeMainText(R.string.humidity);
            changeButtonDescription(R.string.temperature);
        } else {
            throw new RuntimeException("Not supported mode." + "Mode " + mode);
        }
    }

    /**
     * Builds the bar values from the mode's history. When there is no history, it clears the graph
     * and marks min and max as missing. The current-value label is never touched here.
     */
    private void showHistory() {
        if (this.mMode.hasHistoryValue()) {
            // One slot per history entry, up to MAX_BAR: 5 entries give 5 bars and 40 give 12.
            // Entries with missing values still count toward this length.
            float[] values = new float[mMode.getHistorySize() < MAX_BAR ? mMode.getHistorySize() : MAX_BAR];
            int indexTemperature = 0;
            // The first anchor is the current time, so readings less than two hours old go into
            // bar 0 without moving the anchor.
            long lastTime = System.currentTimeMillis();
            int times = 0;

            // walk from the newest entry back, averaging readings into bars spaced DISTANCE_BETTWEN_TO_TIMES apart
            for (int index = this.mMode.getHistorySize() - 1; index >= 0; index--) {

                // Missing readings are skipped and change neither the anchor nor the running
                // counts.
                if (!this.mMode.checkIfHistoryValuesMissing(index)) {

                    // Example with the anchor at now: readings at now-30 and now-90 min are under
                    // two hours away, so both go to bar 0. The reading at now-150 min is 150 ≥ 120
                    // min away, so it becomes the anchor, bar 0 is divided by 2, and the reading
                    // starts bar 1. A reading at now-200 min is 50 min from that anchor and joins
                    // bar 1. abs keeps the test valid whichever time is larger.
                    if (Math.abs(this.mMode.getWhenForItem(index).getTimeInMillis() - lastTime) >= DISTANCE_BETTWEN_TO_TIMES) {
                        lastTime = this.mMode.getWhenForItem(index).getTimeInMillis();
                        // If the newest reading is already two hours old, the anchor moves but no
                        // bar is closed, because nothing has been summed yet.
                        if (times != 0) {
                            values[indexTemperature] /= times;
                            indexTemperature++;
                            times = 0;
                            // Stops before adding the current reading, so the array is never
                            // written past its end. That reading and all older ones are left out.
                            if (indexTemperature >= values.length) {
                                break;
                            }
                        }
                    }
                    values[indexTemperature] += this.mMode.getValueForItem(index);
                    times++;
                }
            }

            // Closes the bar still being summed. After the break above, times is 0, so no bar is
            // divided twice.
            if (times != 0) {
                values[indexTemperature] /= times;
                indexTemperature++;
            }
            // Slots from this index on stay 0 and are left out of min and max.
            this.mFilledBars = indexTemperature;

            // Logs every slot, filled or not.
            for (int index = 0; index <= values.length - 1; index++) {
                Log.i(TAG, "values[" + index + "]=" + values[index]);
            }

            valuesHadChanged(values);

        } else {
            resetBarGraph();
            deactivateText(mMaxTextView);
            deactivateText(mMinTextView);
        }
    }

    private void changeMainText(int resource) {
        this.mMainTextView.setText(resource);
    }

    private void changeButtonDescription(int resource) {
        this.mChangeModeButton.setText(resource);
    }

    private void showHumidityHistory(ObservableValue.CapturedValue<HumidityHistory> humidity) {
        if (this.mMode.getType() == HUMIDITY_MODE) {
            // The captured value is kept in the mode so showHistory reads this latest history.
            this.mMode.setHistory(humidity);
            showHistory();
        }
    }

    private void showTemperatureHistory(ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
        if (this.mMode.getType() == TEMPERATURE_MODE) {
            this.mMode.setHistory(temperatureHistory);
            showHistory();
        }
    }

    /**
     * In humidity mode, shows the current humidity, or the missing-values text when the capture
     * holds no value.
     */
    private void showActualHumidityValue(ObservableValue.CapturedValue<Byte> humidity) {
        if (this.mMode.getType() == HUMIDITY_MODE) {
            if (!humidity.hasValue()) {
                deactivateText(mActualValue);
            } else {
                actualText(mActualValue, HumidityUtils.getHumidityString(humidity.getValue()));
            }
        }
    }

    private void showActualTemperatureValue(ObservableValue.CapturedValue<Float> floatCapturedValue) {
        if (this.mMode.getType() == TEMPERATURE_MODE) {
            if (floatCapturedValue.hasValue()) {
                // The unit setting is read on every update, so a change of unit appears with the
                // next value.
                int temperatureUnit = SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit();
                actualText(mActualValue, TemperatureUtils.getTemperatureString(floatCapturedValue.getValue(), temperatureUnit));
            } else {
                deactivateText(mActualValue);
            }
        }
    }

    /**
     * Marks a label as missing: placeholder text in the neutral color. actualText is the
     * counterpart, using the active color.
     */
    private void deactivateText(TextView text) {
        text.setText(R.string.missing_values);
        text.setTextColor(getResources().getColor(R.color.neutral));
    }

    private void valuesHadChanged(float[] values) {
        // The sentinels assume readings lie within ±1000. Only filled bars take part, so unfilled
        // 0 bars do not lower the min.
        float max = -1000, min = 1000;
        // With no filled bars, for example a history where every entry is missing, all slots are
        // scanned. They all hold 0, so max and min are both 0.
        int count = this.mFilledBars > 0 ? this.mFilledBars : values.length;
        for (int i = 0; i < count; i++) {
            if (values[i] > max) {
                max = values[i];
            }
            if (values[i] < min) {
                min = values[i];
            }
        }
        this.mBarGraphView.setMax(max);
        // The graph floor sits 10% of |min| below min: min 20 gives 18, min -5 gives -5.5, and min
        // 0 gives 0.
        this.mBarGraphView.setMin(min - 0.1F * Math.abs(min));
        this.mBarGraphView.setValues(values);
        // Labels use the mode's formatting, so temperature follows the unit setting.
        actualText(this.mMaxTextView, this.mMode.convertValue(max));
        actualText(this.mMinTextView, this.mMode.convertValue(min));
    }

    private void resetBarGraph() {
        this.mBarGraphView.reset();
    }

    private void actualText(TextView text, String value) {
        text.setText(value);
        text.setTextColor(getResources().getColor(R.color.active));

    }

    /**
     * Strategy for the active quantity: it holds the captured history and exposes size,
     * timestamps, values and formatting by index. This lets showHistory work the same way for both
     * quantities. The index methods read mHistory.getValue() directly, so showHistory calls them
     * only after hasHistoryValue returns true.
     */
    static abstract class WorkMode<T> {

        protected ObservableValue.CapturedValue<T> mHistory;

        public abstract int getType();

        public abstract int getHistorySize();

        public abstract boolean checkIfHistoryValuesMissing(int index);

        public abstract Calendar getWhenForItem(int index);

        public abstract float getValueForItem(int index);

        public abstract String convertValue(float v);

        /**
         * Replaces any earlier capture; the new capture may itself hold no value.
         */
        public void setHistory(ObservableValue.CapturedValue<T> temperatureHistory) {
            this.mHistory = temperatureHistory;

        }

        public boolean hasHistoryValue() {
            return this.mHistory != null && this.mHistory.hasValue();
        }

    }

    /**
     * Reads the temperature fields of each history item and formats with the unit setting read at
     * call time.
     */
    static class TemperatureMode extends WorkMode<TemperatureHistory> {

        @Override
        public int getType() {
            return TEMPERATURE_MODE;
        }

        @Override
        public int getHistorySize() {
            return this.mHistory.getValue().count();
        }

        @Override
        public boolean checkIfHistoryValuesMissing(int index) {
            return this.mHistory.getValue().getItem(index).isTemperatureMissing();
        }

        @Override
        public Calendar getWhenForItem(int index) {
            return this.mHistory.getValue().getItem(index).getWhen();
        }

        @Override
        public float getValueForItem(int index) {
            return this.mHistory.getValue().getItem(index).getTemperature();
        }

        @Override
        public String convertValue(float min) {
            int temperatureUnit = SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit();
            return TemperatureUtils.getTemperatureString(min, temperatureUnit);
        }
    }

    /**
     * Humidity counterpart: items are read through isHumidityMissing and getHumidity and formatted
     * with HumidityUtils.
     */
    static class HumidityMode extends WorkMode<HumidityHistory> {

        @Override
        public int getType() {
            return HUMIDITY_MODE;
        }

        @Override
        public int getHistorySize() {
            return this.mHistory.getValue().count();
        }

        @Override
        public boolean checkIfHistoryValuesMissing(int index) {
            return this.mHistory.getValue().getItem(index).isHumidityMissing();
        }

        @Override
        public Calendar getWhenForItem(int index) {
            return this.mHistory.getValue().getItem(index).getWhen();
        }

        @Override
        public float getValueForItem(int index) {
            return this.mHistory.getValue().getItem(index).getHumidity();
        }

        @Override
        public String convertValue(float value) {
            return HumidityUtils.getHumidityString(value);

        }
    }
}
