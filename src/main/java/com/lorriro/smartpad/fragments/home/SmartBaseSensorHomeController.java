/*
 * Home-screen controller for sensor devices that adds pairing prompts, a power icon and a battery
 * icon on top of the shared SmartDeviceHomeController behaviour. setupView wires pairing and power
 * before delegating to the base class. Both icons are driven from the device's advertisement
 * status, cast to SmartSensorAdvertisementStatus. Once connected, it reads the device's local time
 * and writes zero to its sensor history. The on and off drawables for the power icon come from the
 * constructor, so each user of the class supplies its own pair.
 */
package com.lorriro.smartpad.fragments.home;

import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartSensorAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;
import com.lorriro.smartpad.devices.smartsensor.BaseSmartSensor;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Log;

public class SmartBaseSensorHomeController<T extends BaseSmartSensor> extends SmartDeviceHomeController<T> {
    private static final String TAG = SmartBaseSensorHomeController.class.getSimpleName();
    /**
     * Five drawables indexed by showBatteryLevel, from battery_0bar at index 0 to battery_4bar at
     * index 4.
     */
    private static final int[] BATTERY_LEVELS = new int[] { R.drawable.battery_0bar, R.drawable.battery_1bar, R.drawable.battery_2bar, R.drawable.battery_3bar, R.drawable.battery_4bar};

    private final int resOn;
    private final int resOff;


    public SmartBaseSensorHomeController(int resOn, int resOff) {
        this.resOn = resOn;
        this.resOff = resOff;
    }

    @Override
    public void setupView(final SetupViewContext<T> context) {
        setupPairing(context);
        setupPower(context);
        super.setupView(context);
    }

    private void setupPower(final SetupViewContext<T> context) {
        final ImageView powerIcon = (ImageView)context.getRootView().findViewById(R.id.power_icon);
        final ImageView batteryIcon = (ImageView)context.getRootView().findViewById(R.id.battery_level);
        // Each advertisement updates both icons from the same status object.
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                showRelayActive(powerIcon, ((SmartSensorAdvertisementStatus)deviceStatus).getOnOff());
                showBatteryLevel(context, batteryIcon, ((SmartSensorAdvertisementStatus)deviceStatus).getBatteryLevel());
            }
        });

        // Initial draw before any advertisement arrives; showRelayActive changes the icon only if
        // this captured value reports a value.
        showRelayActive(powerIcon, new ObservableValue.CapturedValue<Boolean>("on off value"));
    }

    private void showBatteryLevel(SetupViewContext<T> context, ImageView batteryLevelView, ObservableValue.CapturedValue<Byte> batteryLevel) {
        Log.d(TAG, String.format("SmartClimHomeController.showBatteryLevel (%s)", batteryLevel.toString()));

        // With no reading, the icon shows the lowest level, but its visibility is left as it is.
        if (!batteryLevel.hasValue()) {
            batteryLevelView.setImageResource(BATTERY_LEVELS[0]);
        }
        else {
            batteryLevelView.setVisibility(View.VISIBLE);
            // Zero maps to index 0; otherwise the index is (level - 1) / 20 in integer division,
            // so 1 to 20 give 0, 21 gives 1, 55 gives 2 and 100 gives 4.
            batteryLevelView.setImageResource(BATTERY_LEVELS[batteryLevel.getValue() == 0 ? 0 : (batteryLevel.getValue() - 1) / 20]);
        }
    }

    private void showRelayActive(ImageView powerIcon, ObservableValue.CapturedValue<Boolean> relayActive) {
        Log.d(TAG, String.format("SmartBaseSensorHomeController.showRelayActive (%s)", relayActive.toString()));

        // Without a value, the icon keeps whatever it showed before.
        if (relayActive.hasValue()) {
            if (relayActive.getValue()) {
                powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(resOn));
            }
            else {
                powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(resOff));
            }
        }
    }

    @Override
    protected void setupAfterConnected(SetupViewContext<T> context) {
        super.setupAfterConnected(context);
        context.getDevice().localTime().read();
        context.getDevice().getSensorHistory().write((byte)0);
    }

    @Override
    protected boolean isTemporaryAction(SetupViewContext<T> context) {
        // This controller never reports a temporary action.
        return false;
    }

    private void setupPairing(final SetupViewContext<T> context) {
        // Forwards each pairing event to the hosting activity, passing this device as a
        // SmartPairingDevice; if the activity does not implement ShowConnectionParingListener, the
        // event is dropped.
        context.getDevice().setOnPairingRequestedListener(new SmartPairingDevice.OnPairingRequestedListener() {
            @Override
            public void onPairingRequired() {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener)context.getActivity()).showPairing((SmartPairingDevice)context.getDevice());
                }
            }

            @Override
            public void onCheckingParingStart() {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener)context.getActivity()).onCheckingParingStarted((SmartPairingDevice)context.getDevice());
                }
            }

            @Override
            public void onCheckingParingEnd(boolean connectionParing) {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener)context.getActivity()).onCheckingParingEnd((SmartPairingDevice)context.getDevice(), connectionParing);
                }
            }
        });
    }
}
