/*
 * Home-screen controller for the SmartClim device that shows temperature, humidity and battery
 * level and handles a pending firmware update. A device is waiting for an update when its
 * imageReboot value is captured as true. In that state setupView binds nothing, connecting starts
 * an UpdateController, and a click on the device icon either reports that the update is pending or
 * starts it. Otherwise each reading is fed from two sources: value-change events and advertisement
 * statuses cast to SmartClimAdvertisementStatus, both ending in the same show method. The
 * displayed temperature follows the unit currently held in the app settings.
 */
package com.lorriro.smartpad.fragments.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartClimAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.services.update.FirmwarePersister;
import com.lorriro.smartpad.services.update.UpdateController;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.builder.AlarmBuilder;
import com.lorriro.smartpad.settings.alarm.coldown.ColdownFactory;
import com.lorriro.smartpad.settings.alarm.equesion.Equation;
import com.lorriro.smartpad.settings.alarm.message.MessageGeneratorFactory;
import com.lorriro.smartpad.utils.HumidityUtils;
import com.lorriro.smartpad.utils.TemperatureUtils;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartClimHomeController extends SmartDeviceHomeController<SmartClim> {
    private static final String TAG = Debug.getClassTag(SmartClimHomeController.class);
    private static final int[] BATTERY_LEVELS = new int[] { R.drawable.battery_0bar, R.drawable.battery_1bar, R.drawable.battery_2bar, R.drawable.battery_3bar, R.drawable.battery_4bar};
    /**
     * Set by addAlarm to the alarm it registers with the app.
     */
    private Alarm mAlarm;

    @Override
    public void setupView(final SetupViewContext<SmartClim> context) {
        // Skips all view binding, including the base class setup, while an update is pending.
        if (!isWaitingForUpdate(context)) {
            setupTemperature(context);
            setupHumidity(context);
            setupBatteryLevel(context);
            super.setupView(context);
        }
    }

    @Override
    protected boolean isTemporaryAction(SetupViewContext<SmartClim> context) {
        return false;
    }

    private void addAlarm(SetupViewContext<SmartClim> context) {
        mAlarm = AlarmBuilder.newAlarm()
            .device(context.getDevice())
            .temperature(29.f)
            .equation(Equation.BIGGER)
            .cooldown(ColdownFactory.createImmediatelyCooldown())
            .messageGenerator(MessageGeneratorFactory.createTemperatureToLow(29.f))
            .build();

        SmartPadApp.getInstance().addAlarm(mAlarm);
    }

    @Override
    protected void setupAfterConnected(final SetupViewContext<SmartClim> context) {
        // After connecting, a pending update takes priority; only in the normal case does the base
        // setup run and temperature notifications get registered for the root view.
        if (isWaitingForUpdate(context)) {
            update(context);
        }
        else {
            super.setupAfterConnected(context);
            context.getEventsHelper().registerNotification(context.getRootView(), context.getDevice().temperature());
        }
    }

    private boolean isWaitingForUpdate(SetupViewContext<SmartClim> context) {
        ObservableValue.CapturedValue<Boolean> imageReboot = context.getDevice().imageReboot().captureValue();
        // Waiting only when a value was captured and it is true; a missing value counts as not
        // waiting.
        return imageReboot.hasValue() && imageReboot.getValue();
    }

    private void update(SetupViewContext<SmartClim> context) {
        // A new UpdateController is created on each call, bound to the current activity, events
        // helper and device.
        UpdateController controller = new UpdateController(context.getActivity(), context.getEventsHelper(), context.getDevice());
        controller.updateDevice();
    }

    @Override
    protected void onDeviceIconClick(final SetupViewContext<SmartClim> context) {
        if (isWaitingForUpdate(context)) {
            // While the device's characteristics are not yet refreshed, only a pending-update
            // message is shown; once they are refreshed, the update starts only if
            // FirmwarePersister holds firmware for this device, and otherwise the click does
            // nothing.
            if (!context.getDevice().areCharacteristicRefreshed()) {
                MessagePresenter.getInstance().showInformation(context.getActivity().getString(R.string.firmware_update_pending));
            }
            else if (FirmwarePersister.getInstance().containsFirmware(context.getDevice())) {
                update(context);
            }
        }
        else {
            // Without a pending update, the click keeps the base class behaviour.
            super.onDeviceIconClick(context);
        }
    }

    private void setupTemperature(final SetupViewContext<SmartClim> context) {
        final ImageView temperatureIcon = (ImageView)context.getRootView().findViewById(R.id.smart_clim_temperature_icon);
        final TextView temperatureView = (TextView)context.getRootView().findViewById(R.id.smart_clim_temperature);
        // The listener is tied to the root view through the events helper, so the device's
        // value-change events update the text.
        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().temperature(), new ObservableValue.OnValueChangedListener<Float>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Float> temperature) {
                showTemperature(context, temperatureIcon, temperatureView, temperature);
            }
        });
        // Advertisement statuses feed the same display, so whichever source reported last is
        // shown.
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                showTemperature(context, temperatureIcon, temperatureView, ((SmartClimAdvertisementStatus) deviceStatus).getTemperature());
            }
        });
        // Draws the currently captured value right away, so the view is filled before the first
        // event.
        showTemperature(context, temperatureIcon, temperatureView, context.getDevice().temperature().captureValue());
    }

    private void setupHumidity(final SetupViewContext<SmartClim> context) {
        final ImageView humidityIcon = (ImageView)context.getRootView().findViewById(R.id.smart_clim_humidity_icon);
        final TextView humidityView = (TextView)context.getRootView().findViewById(R.id.smart_clim_humidity);
        // Same pattern as temperature: change events, advertisements and an immediate draw of the
        // captured value all go through showHumidity.
        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().humidity(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> humidity) {
                showHumidity(context, humidityIcon, humidityView, humidity);
            }
        });
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                showHumidity(context, humidityIcon, humidityView, ((SmartClimAdvertisementStatus) deviceStatus).getHumidity());
            }
        });
        showHumidity(context, humidityIcon, humidityView, context.getDevice().humidity().captureValue());
    }

    private void setupBatteryLevel(final SetupViewContext<SmartClim> context) {
        final ImageView batteryLevelView = (ImageView)context.getRootView().findViewById(R.id.smart_clim_battery_level);
        // Same three sources as temperature, each ending in showBatteryLevel.
        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().batteryLevel(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> batteryLevel) {
                showBatteryLevel(context, batteryLevelView, batteryLevel);
            }
        });
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                showBatteryLevel(context, batteryLevelView, ((SmartClimAdvertisementStatus) deviceStatus).getBatteryLevel());
            }
        });
        showBatteryLevel(context, batteryLevelView, context.getDevice().batteryLevel().captureValue());
    }

    private void showTemperature(SetupViewContext<SmartClim> context, ImageView temperatureIcon, TextView temperatureView, ObservableValue.CapturedValue<Float> temperature) {
        Log.d(TAG, String.format("SmartClimHomeController.showTemperature (%s)", temperature.toString()));

        // A captured value lights the icon and enables the text; without one, the plain icon is
        // shown and the text is disabled.
        if (temperature.hasValue()) {
            temperatureIcon.setImageResource(R.drawable.ico_temp_on);
            temperatureView.setEnabled(true);
        }
        else {
            temperatureIcon.setImageResource(R.drawable.ico_temp);
            temperatureView.setEnabled(false);
        }
        // The text is built from the Celsius reading in the unit read from the settings on every
        // call, so a unit change in SettingsFragment shows at the next update or redraw.
        temperatureView.setText(TemperatureUtils.getTemperatureStringFromCelsius(temperature, SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit()));
    }

    private void showHumidity(SetupViewContext<SmartClim> context, ImageView humidityIcon, TextView humidityView, ObservableValue.CapturedValue<Byte> humidity) {
        Log.d(TAG, String.format("SmartClimHomeController.showHumidity (%s)", humidity.toString()));
        if (humidity.hasValue()) {
            humidityIcon.setImageResource(R.drawable.ico_humidity_on);
            humidityView.setEnabled(true);
        }
        else {
            humidityIcon.setImageResource(R.drawable.ico_humidity);
            humidityView.setEnabled(false);
        }
        // The text is set whether or not a value was captured; formatting of both cases is left to
        // HumidityUtils.
        humidityView.setText(HumidityUtils.getHumidityString(humidity));
    }

    private void showBatteryLevel(SetupViewContext<SmartClim> context, ImageView batteryLevelView, ObservableValue.CapturedValue<Byte> batteryLevel) {
        Log.d(TAG, String.format("SmartClimHomeController.showBatteryLevel (%s)", batteryLevel.toString()));

        if (!batteryLevel.hasValue()) {

            // No reading shows the lowest bar image without changing visibility.
            batteryLevelView.setImageResource(BATTERY_LEVELS[0]);
        }
        else {
            batteryLevelView.setVisibility(View.VISIBLE);
            // Zero gives index 0; otherwise the index is (level - 1) / 20 in integer division, so
            // 20 gives 0, 21 gives 1, 80 gives 3 and 100 gives 4.
            batteryLevelView.setImageResource(BATTERY_LEVELS[batteryLevel.getValue() == 0 ? 0 : (batteryLevel.getValue() - 1) / 20]);
        }
    }
}
