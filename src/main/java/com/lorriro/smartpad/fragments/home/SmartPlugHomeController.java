/*
 * Adds a current-temperature readout to the plug controller and skips the after-connection steps
 * for remote devices. The temperature text and icon are fed from the temperatureDirect listener,
 * from advertisements and from the value captured at setup, all through showCurrentTemperature.
 */
package com.lorriro.smartpad.fragments.home;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartPlugAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.TemperatureUtils;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugHomeController extends SmartPlugBaseHomeController<SmartPlug> {

    private static final String TAG = Debug.getClassTag(SmartPlugHomeController.class);

    @Override
    public void setupView(final SetupViewContext<SmartPlug> context) {

        setupCurrentTemperature(context);
        super.setupView(context);
    }

    @Override
    protected void setupAfterConnected(final SetupViewContext<SmartPlug> context) {
        // Remote devices skip the base after-connection setup, which includes the clock write, the
        // mode read and the relay notification subscription.
        if (!context.getDevice().isRemote()) {
            super.setupAfterConnected(context);
        }
    }

    private void setupCurrentTemperature(final SetupViewContext<SmartPlug> context) {
        final ImageView tempCurrentIcon = (ImageView) context.getRootView().findViewById(R.id.temp_current_icon);
        final TextView tempCurrent = (TextView) context.getRootView().findViewById(R.id.temp_current);
        context.getEventsHelper().registerOnValueChangedListener((context.getRootView()), context.getDevice().temperatureDirect(),
                new ObservableValue.OnValueChangedListener<Float>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Float> v) {
                        // Uses the same filter as the base class: an empty temperature is drawn
                        // only when no on/off action is pending.
                        if (v.hasValue() || !isTemporaryAction(context)) {
                            showCurrentTemperature(context, tempCurrentIcon, tempCurrent, v);
                        }
                    }
                });

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus bs) {
                showCurrentTemperature(context, tempCurrentIcon, tempCurrent, ((SmartPlugAdvertisementStatus) bs).getTemperature());
            }
        });
        showCurrentTemperature(context, tempCurrentIcon, tempCurrent, context.getDevice().temperatureDirect().captureValue());
    }

    private void showCurrentTemperature(final SetupViewContext<SmartPlug> context, ImageView tempCurrentIcon, TextView tempCurrent, ObservableValue.CapturedValue<Float> temperatureDirect) {
        Log.d(TAG, String.format("SmartPlugHomeController.showCurrentTemperature (%s)", temperatureDirect.toString()));
        // A present value shows ico_temp_on and enables the text; an empty value shows ico_temp
        // and disables it.
        if (temperatureDirect.hasValue()) {
            tempCurrentIcon.setImageResource(R.drawable.ico_temp_on);
            tempCurrent.setEnabled(true);
        } else {
            tempCurrentIcon.setImageResource(R.drawable.ico_temp);
            tempCurrent.setEnabled(false);
        }
        // The text is set in both cases, so an empty value is passed to TemperatureUtils too. The
        // unit is read from settings on each render, so a unit change shows on the next update.
        tempCurrent.setText(TemperatureUtils.getTemperatureStringFromCelsius(temperatureDirect, SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit()));
    }

}
