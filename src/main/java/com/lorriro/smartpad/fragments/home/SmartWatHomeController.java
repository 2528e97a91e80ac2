/*
 * Adds a power readout for the wattmeter device on top of the plug controller's switch and mode
 * handling. When connected, power-line status values feed it. Advertisements feed it an
 * instantaneous power float. Both are formatted by PowerUtils and then passed to accumulated,
 * which sets the text's enabled state and the wattmeter icon.
 */
package com.lorriro.smartpad.fragments.home;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartWatAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.devices.smartwat.PowerLineStatus;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.utils.PowerUtils;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartWatHomeController extends SmartPlugBaseHomeController<SmartWat> {

    @Override
    public void setupView(final SetupViewContext<SmartWat> context) {
        setupAccumulatedWat(context);
        super.setupView(context);
    }

    private void setupAccumulatedWat(final SetupViewContext<SmartWat> context) {
        final TextView powerWat = (TextView) context.getRootView().findViewById(R.id.wat_power);
        final ImageView powerWatIcon = (ImageView) context.getRootView().findViewById(R.id.wat_power_icon);

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().powerLine(),
                new ObservableValue.OnValueChangedListener<PowerLineStatus>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<PowerLineStatus> capturedValue) {
                        // Unlike the other listeners, empty connected values are always skipped,
                        // so the last text stays until an advertisement arrives or the view is set
                        // up again.
                        if (capturedValue.hasValue()) {
                            accumulatedConnectedPower(powerWat, powerWatIcon, capturedValue);
                        }
                    }
                });

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus bs) {
                accumulatedAdvertisingPower(powerWat, powerWatIcon, ((SmartWatAdvertisementStatus) bs).getInstancePower());
            }
        });
        // The initial render may use an empty value, which disables the text and shows the off
        // icon.
        accumulatedConnectedPower(powerWat, powerWatIcon, context.getDevice().powerLine().captureValue());
    }

    private void accumulatedConnectedPower(TextView currencyTextView, ImageView powerWatIcon, ObservableValue.CapturedValue<PowerLineStatus> capturedValue) {
        currencyTextView.setText(PowerUtils.getPowerLineString(capturedValue));
        accumulated(currencyTextView, powerWatIcon, capturedValue);
    }

    private void accumulatedAdvertisingPower(TextView currencyTextView, ImageView powerWatIcon, ObservableValue.CapturedValue<Float> capturedValue) {
        currencyTextView.setText(PowerUtils.getPowerString(capturedValue));
        accumulated(currencyTextView, powerWatIcon, capturedValue);
    }

    /**
     * The wildcard type lets the power-line status and the advertised float values share one rule
     * for the enabled state and the icon.
     */
    private void accumulated(TextView currencyTextView, ImageView powerWatIcon, ObservableValue.CapturedValue<?> capturedValue) {
        if (!capturedValue.hasValue()) {
            currencyTextView.setEnabled(false);
            powerWatIcon.setImageResource(R.drawable.ico_wattmeter_off);
        } else {
            currencyTextView.setEnabled(true);
            powerWatIcon.setImageResource(R.drawable.ico_wattmeter_on);
        }
    }
}
