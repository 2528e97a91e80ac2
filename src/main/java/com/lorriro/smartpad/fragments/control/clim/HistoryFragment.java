/*
 * Shows a Smart Clim device's current temperature and humidity above one history chart, which
 * tapping either readout switches between the temperature and humidity chart. Each onResume
 * registers value listeners through the events helper, which onPause removes all at once. It also
 * rebuilds a list of mode listeners that restyle both readouts and swap chart visibility whenever
 * setHistoryMode changes mHistoryMode. Temperature history reaches its chart through an adapter
 * implementing the chart's interfaces, while humidity history is passed to its chart as is. Every
 * resume first draws the currently captured values, then asks the device for fresh ones.
 */
package com.lorriro.smartpad.fragments.control.clim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartclim.HumidityHistory;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartclim.TemperatureHistory;
import com.lorriro.smartpad.devices.smartclim.TemperatureHistoryItem;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.ISmartPadSettings;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;
import com.lorriro.smartpad.ui.charts.ITemperatureHistoryItem;
import com.lorriro.smartpad.ui.charts.NewHumidiView;
import com.lorriro.smartpad.ui.charts.TemperatureHistoryView;
import com.lorriro.smartpad.utils.HumidityUtils;
import com.lorriro.smartpad.utils.TemperatureUtils;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * Presents Smart Clim history screen.
 */
public class HistoryFragment extends SmartDeviceFragment<SmartClim> {
    private static final String TAG = Debug.getClassTag(HistoryFragment.class);

    /**
     * The two values mHistoryMode can hold: 0 selects the temperature chart and readout highlight,
     * 1 the humidity ones.
     */
    private static final int HISTORY_MODE_TEMPERATURE = 0;
    private static final int HISTORY_MODE_HUMIDITY = 1;
    /**
     * Not reset in onResume, so the mode chosen before a pause is kept and redrawn when this
     * instance resumes.
     */
    private int mHistoryMode = HISTORY_MODE_TEMPERATURE;
    /**
     * Filled anew on each onResume with closures over that resume's views, then run in insertion
     * order by setHistoryMode.
     */
    private final List<OnHistoryModeChangedListener> mHistoryModeListeners = new ArrayList<>();

    public static HistoryFragment newInstance(String deviceAddress) {
        HistoryFragment result = new HistoryFragment();

        result.setArguments(result.createBundle(deviceAddress));

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The onCreateView method is called when Fragment should create its View object hierarchy,
        // either dynamically or via XML layout inflation.
        // This is called after onCreate(Bundle) and before onViewCreated(View, Bundle).
        View rootView = inflater.inflate(R.layout.smart_clim_history_fragment, container, false);

        return rootView;
    }

    @Override
    public void onPause() {
        // Removes every listener registered against this fragment in onResume; without it each
        // resume would stack another set of listeners on the same observable values.
        super.onPause();

        // unregister all value changed event listeners
        getEventsHelper().unregisterAllEvents(this);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        SmartClim smartClim = getDevice();
        final ISmartPadSettings settings = SmartSettingsProvider.getSmartPadSettings();
        View view = getView();

        // Must run before the setup calls below add their listeners, or entries from earlier
        // resumes would pile up and keep updating stale views.
        mHistoryModeListeners.clear();

        // temperature
        setupCurrentTemperature(smartClim, view, settings);

        // humidity
        setupCurrentHumidity(smartClim, view);

        // history
        final TemperatureHistoryView temperatureHistoryView = (TemperatureHistoryView)view.findViewById(R.id.smart_clim_history_fragment_temperature_history_chart);
        final NewHumidiView humidityHistoryView = (NewHumidiView)view.findViewById(R.id.smart_clim_history_fragment_humidity_history_chart);

        // The unit is set on the chart before any history is handed to it below, so the first
        // drawing already uses the user's unit.
        temperatureHistoryView.setTemperatureHistoryUnit(settings.getTemperatureUnit());
        
        // Each temperature-history change is redrawn through the adapter; registration under this
        // fragment ties it to the unregister in onPause.
        getEventsHelper().registerOnValueChangedListener(this, smartClim.temperatureHistory(), new ObservableValue.OnValueChangedListener<TemperatureHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
                showTemperatureHistory(temperatureHistoryView, temperatureHistory);
            }
        });

        getEventsHelper().registerOnValueChangedListener(this, smartClim.humidityHistory(), new ObservableValue.OnValueChangedListener<HumidityHistory>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<HumidityHistory> humidityHistory) {
                showHumidityHistory(humidityHistoryView, humidityHistory);
            }
        });

        // Added after the two readout listeners, so on a mode change the readouts restyle first
        // and the charts swap visibility last.
        mHistoryModeListeners.add(new OnHistoryModeChangedListener() {
            @Override
            public void onHistoryModeChanged() {
                temperatureHistoryView.setVisibility(isTemperatureHistory() ? View.VISIBLE : View.GONE);
                humidityHistoryView.setVisibility(!isTemperatureHistory() ? View.VISIBLE : View.GONE);
            }
        });

        // initial show
        showTemperatureHistory(temperatureHistoryView, smartClim.temperatureHistory().captureValue());
        // Captured values are drawn at once so the charts show something, or nothing via null,
        // before any new read completes.
        showHumidityHistory(humidityHistoryView, smartClim.humidityHistory().captureValue());

        // request the latest history
        smartClim.temperatureHistory().read();
    }

    /**
     * True for HISTORY_MODE_TEMPERATURE; every styling and visibility choice in this class goes
     * through this check.
     */
    private boolean isTemperatureHistory() {
        return mHistoryMode == HISTORY_MODE_TEMPERATURE;
    }

    /**
     * Listeners run only when the mode really changes, so tapping the readout that is already
     * highlighted does nothing. For example, from mode 0 a humidity tap sets 1, then the
     * temperature readout dims, the humidity readout lights up and the humidity chart replaces the
     * temperature one.
     */
    private void setHistoryMode(int mode) {
        if (mode != mHistoryMode) {
            mHistoryMode = mode;

            for (OnHistoryModeChangedListener listener : mHistoryModeListeners) {
                listener.onHistoryModeChanged();
            }
        }
    }

    /**
     * Wires the temperature readout: a tap selects temperature mode, a mode listener restyles it,
     * and a value listener rewrites it when a new reading arrives.
     */
    private void setupCurrentTemperature(final SmartClim smartClim, View view, final ISmartPadSettings settings) {
        final View temperatureContainer = view.findViewById(R.id.smart_clim_history_fragment_temperature_container);
        final ImageView temperatureIcon = (ImageView)view.findViewById(R.id.smart_clim_history_fragment_temperature_icon);
        final TextView temperatureView = (TextView)view.findViewById(R.id.smart_clim_history_fragment_temperature_value);

        temperatureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setHistoryMode(HISTORY_MODE_TEMPERATURE);
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Icon and colour depend on the mode, so a mode change redraws the readout using the value
        // captured at that moment rather than waiting for a new reading.
        mHistoryModeListeners.add(new OnHistoryModeChangedListener() {
            @Override
            public void onHistoryModeChanged() {
                showTemperature(settings, temperatureIcon, temperatureView, smartClim.temperature().captureValue());
            }
        });

        // Registered before the read call below, so the value the read returns is caught by this
        // listener.
        getEventsHelper().registerOnValueChangedListener(this, smartClim.temperature(), new ObservableValue.OnValueChangedListener<Float>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Float> temperature) {
                showTemperature(settings, temperatureIcon, temperatureView, temperature);
            }
        });

        // init
        showTemperature(settings, temperatureIcon, temperatureView, smartClim.temperature().captureValue());

        // refresh
        smartClim.temperature().read();
    }

    /**
     * Uses the highlighted icon and colour when temperature mode is active and the off variants
     * otherwise; the text is formatted from Celsius into the unit set in the user's settings.
     */
    private void showTemperature(ISmartPadSettings settings, ImageView temperatureIcon, TextView temperatureView, ObservableValue.CapturedValue<Float> temperature) {
        temperatureIcon.setImageResource(isTemperatureHistory() ? R.drawable.ico_temp_on : R.drawable.ico_temp);
        temperatureView.setTextColor(getResources().getColor(isTemperatureHistory() ? R.color.highlighted : R.color.temperature_off));
        temperatureView.setText(TemperatureUtils.getTemperatureStringFromCelsius(temperature, settings.getTemperatureUnit()));
    }

    /**
     * Same wiring as the temperature readout, except that a tap selects humidity mode and no unit
     * setting is needed.
     */
    private void setupCurrentHumidity(final SmartClim smartClim, View view) {
        final View humidityContainer = view.findViewById(R.id.smart_clim_history_fragment_humidity_container);
        final ImageView humidityIcon = (ImageView)view.findViewById(R.id.smart_clim_history_fragment_humidity_icon);
        final TextView humidityView = (TextView)view.findViewById(R.id.smart_clim_history_fragment_humidity_value);

        humidityContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setHistoryMode(HISTORY_MODE_HUMIDITY);
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        mHistoryModeListeners.add(new OnHistoryModeChangedListener() {
            @Override
            public void onHistoryModeChanged() {
                showHumidity(humidityIcon, humidityView, smartClim.humidity().captureValue());
            }
        });

        // Although its parameter is named temperature, this listener receives the humidity value
        // as a Byte and passes it to showHumidity.
        getEventsHelper().registerOnValueChangedListener(this, smartClim.humidity(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> temperature) {
                showHumidity(humidityIcon, humidityView, temperature);
            }
        });

        // init
        showHumidity(humidityIcon, humidityView, smartClim.humidity().captureValue());

        // refresh
        smartClim.humidity().read();
    }

    /**
     * Mirrors showTemperature with the condition inverted, so exactly one of the two readouts is
     * highlighted at any time.
     */
    private void showHumidity(ImageView humidityIcon, TextView humidityView, ObservableValue.CapturedValue<Byte> humidity) {
        humidityIcon.setImageResource(isTemperatureHistory() ? R.drawable.ico_humidity : R.drawable.ico_humidity_on);
        humidityView.setTextColor(getResources().getColor(isTemperatureHistory() ? R.color.humidity_off : R.color.highlighted));
        humidityView.setText(HumidityUtils.getHumidityString(humidity));
    }

    /**
     * Sets its own visibility, so a history update arriving while humidity mode is active stays
     * hidden; with no captured value the chart gets null instead of an adapter.
     */
    private void showTemperatureHistory(TemperatureHistoryView temperatureHistoryView, ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
        temperatureHistoryView.setVisibility(isTemperatureHistory() ? View.VISIBLE : View.GONE);

        if (temperatureHistory.hasValue()) {
            temperatureHistoryView.setTemperatureHistory(new TemperatureHistoryAdapter(temperatureHistory.getValue()));
        }
        else {
            temperatureHistoryView.setTemperatureHistory(null);
        }
    }

    /**
     * Visible only outside temperature mode; an absent value clears the chart by passing null.
     */
    private void showHumidityHistory(NewHumidiView humidityHistoryView, ObservableValue.CapturedValue<HumidityHistory> humidityHistory) {
        humidityHistoryView.setVisibility(isTemperatureHistory() ? View.GONE : View.VISIBLE);

        if (humidityHistory.hasValue()) {
            humidityHistoryView.setHumidityHistory(humidityHistory.getValue());
        }
        else {
            humidityHistoryView.setHumidityHistory(null);
        }
    }

    /**
     * Exposes a TemperatureHistory to the chart through ITemperatureHistory; a null history is
     * rejected at construction.
     */
    private static class TemperatureHistoryAdapter implements ITemperatureHistory {
        private final TemperatureHistory mTemperatureHistory;
        private final TemperatureHistoryItemAdapter[] mItems;

        public TemperatureHistoryAdapter(TemperatureHistory temperatureHistory) {
            if (temperatureHistory == null) {
                throw new IllegalArgumentException("temperatureHistory is missing.");
            }

            mTemperatureHistory = temperatureHistory;
            // Every item is wrapped once, here, and the array size is fixed to the count at
            // construction; getItem serves these wrappers while count() asks the wrapped history
            // again.
            mItems = new TemperatureHistoryItemAdapter[temperatureHistory.count()];

            for (int i = 0; i < mItems.length; i++) {
                mItems[i] = new TemperatureHistoryItemAdapter(temperatureHistory.getItem(i));
            }
        }

        @Override
        public int count() {
            return mTemperatureHistory.count();
        }

        /**
         * Returns whatever index the wrapped history reports, including -1, unchanged.
         */
        @Override
        public int firstItemWithTemperature() {
            int result = mTemperatureHistory.firstItemWithTemperature();

            if (result == -1) {
                result = -1;
            }

            return result;
        }

        /**
         * Indexes the wrapper array directly, so a location outside 0..length-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        @Override
        public ITemperatureHistoryItem getItem(int location) {
            return mItems[location];
        }

        /**
         * Passes each call straight to one history item; a null item is rejected in the
         * constructor.
         */
        private class TemperatureHistoryItemAdapter implements ITemperatureHistoryItem {
            private final TemperatureHistoryItem mTemperatureHistoryItem;

            public TemperatureHistoryItemAdapter(TemperatureHistoryItem temperatureHistoryItem) {
                if (temperatureHistoryItem == null) {
                    throw new IllegalArgumentException("temperatureHistoryItem is missing.");
                }

                mTemperatureHistoryItem = temperatureHistoryItem;
            }

            @Override
            public boolean isTemperatureMissing() {
                return mTemperatureHistoryItem.isTemperatureMissing();
            }

            @Override
            public float getTemperature() {
                return mTemperatureHistoryItem.getTemperature();
            }

            @Override
            public String getDateString() {
                return mTemperatureHistoryItem.getDateString();
            }

            @Override
            public String getTimeString() {
                return mTemperatureHistoryItem.getTimeString();
            }
        }
    }

    /**
     * Internal callback the fragment runs after mHistoryMode changes; the list is filled in
     * onResume.
     */
    private interface OnHistoryModeChangedListener {
        void onHistoryModeChanged();
    }
}
