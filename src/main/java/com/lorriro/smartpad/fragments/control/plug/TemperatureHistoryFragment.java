/*
 * Draws the smart plug's temperature history as a chart. On each resume it sets the chart's unit
 * from the app settings, subscribes to the plug's temperatureHistory value, draws the currently
 * captured history and then registers that value for notifications, so later updates redraw the
 * chart through the listener. Each history is wrapped in TemperatureHistoryAdapter, which exposes
 * it to the chart through the ITemperatureHistory and ITemperatureHistoryItem interfaces.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartplug.TemperatureHistory;
import com.lorriro.smartpad.devices.smartplug.TemperatureHistoryItem;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.ISmartPadSettings;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.charts.ITemperatureHistory;
import com.lorriro.smartpad.ui.charts.ITemperatureHistoryItem;
import com.lorriro.smartpad.ui.charts.TemperatureHistoryView;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class TemperatureHistoryFragment extends SmartDeviceFragment<SmartPlug> {

    private static final String TAG = Debug.getClassTag(TemperatureHistoryFragment.class);

    /**
     * Stores the address through createBundle as the fragment's arguments.
     */
    public static TemperatureHistoryFragment newInstance(final String address) {
        final TemperatureHistoryFragment f = new TemperatureHistoryFragment();

        f.setArguments(f.createBundle(address));

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.temperature_history_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final SmartPlug device = super.getDevice();

        final TemperatureHistoryView temperatureHistoryView =
                (TemperatureHistoryView) view.findViewById(R.id
                .temperature_history_fragment_chart);
        final ISmartPadSettings settings = SmartSettingsProvider.getSmartPadSettings();

        // The unit is read again on every resume, so a change made in the settings applies when
        // the fragment returns to the foreground.
        temperatureHistoryView.setTemperatureHistoryUnit(settings.getTemperatureUnit());

        // The listener is registered before the notification below, so values arriving later reach
        // showTemperatureHistory.
        getEventsHelper().registerOnValueChangedListener(this, device.temperatureHistory(), new
                ObservableValue.OnValueChangedListener<TemperatureHistory>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
                        showTemperatureHistory(temperatureHistoryView, temperatureHistory);
                    }
                });

        showTemperatureHistory
                (temperatureHistoryView, device.temperatureHistory().captureValue());

        // Instead of a one-off read, the history value is registered through the events helper for
        // notifications.
        getEventsHelper().registerNotification(this, device.temperatureHistory());
    }

    private void showTemperatureHistory(final TemperatureHistoryView temperatureHistoryView, final
    ObservableValue.CapturedValue<TemperatureHistory> temperatureHistory) {
        // With no captured value the chart receives null instead of an adapter; otherwise a fresh
        // adapter wraps the history each time it changes.
        if (temperatureHistory.hasValue()) {
            temperatureHistoryView.setTemperatureHistory(new TemperatureHistoryAdapter
                    (temperatureHistory.getValue()));
        } else {
            temperatureHistoryView.setTemperatureHistory(null);
        }
    }

    /**
     * Adapts a TemperatureHistory to the chart's ITemperatureHistory interface; the item wrappers
     * are built once in the constructor, so getItem returns the same wrapper object for a given
     * index on every call.
     */
    private static class TemperatureHistoryAdapter implements ITemperatureHistory {

        private final TemperatureHistoryItemAdapter[] mItems;
        private final TemperatureHistory mTemperatureHistory;


        public TemperatureHistoryAdapter(final TemperatureHistory temperatureHistory) {
            if (temperatureHistory == null) {
                throw new IllegalArgumentException("temperatureHistory is missing.");
            }

            mTemperatureHistory = temperatureHistory;

            // One wrapper per item, in the same order, so index i of the chart maps to item i of
            // the history; a null item makes the constructor throw IllegalArgumentException.
            final TemperatureHistoryItem[] items = temperatureHistory.getItems();
            mItems = new TemperatureHistoryItemAdapter[items.length];

            for (int i = 0; i < mItems.length; i++) {
                mItems[i] = new TemperatureHistoryItemAdapter(items[i]);
            }
        }

        @Override
        public int count() {
            // The count comes from the history's current items array.
            return mTemperatureHistory.getItems().length;
        }

        @Override
        public int firstItemWithTemperature() {
            // The history's index of the first item with a temperature is passed through
            // unchanged, including -1.
            final int result = mTemperatureHistory.firstItemWithTemperature();

            if (result == -1) {
                return -1;
            } else {
                return result;
            }
        }

        @Override
        public ITemperatureHistoryItem getItem(final int location) {
            // location must be an index into the wrapper array; anything outside it throws
            // ArrayIndexOutOfBoundsException.
            return mItems[location];
        }

        /**
         * Wraps one history item and forwards every ITemperatureHistoryItem call to it unchanged.
         */
        private class TemperatureHistoryItemAdapter implements ITemperatureHistoryItem {

            private final TemperatureHistoryItem mTemperatureHistoryItem;

            public TemperatureHistoryItemAdapter(final TemperatureHistoryItem
                                                         temperatureHistoryItem) {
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
}
