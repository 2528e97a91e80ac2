/*
 * Keeps a plug-type device's home-screen icons (switch, power and mode) in step with its relay
 * state and mode. Each shown value is fed from three sources: a value-changed listener on the
 * device's observable, an advertisement listener, and an immediate render of the value captured
 * now. Tapping the switch writes the relay at once when connected. Otherwise it registers a
 * SmarPlugOfOffAction with the activity, and that action later writes the opposite of the last
 * relay state shown (mLastReal). After a connection, the device clock is set, the mode is read and
 * relay notifications are turned on.
 */
package com.lorriro.smartpad.fragments.home;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartPlugBaseAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.connectionaction.ConnectionAction;
import com.lorriro.smartpad.connectionaction.OnRegisterActionListener;
import com.lorriro.smartpad.connectionaction.SimpleDeviceAction;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;
import com.lorriro.smartpad.devices.smartplug.SmartBasePlug;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.ui.EventControl;

import java.util.Calendar;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugBaseHomeController<T extends SmartBasePlug> extends SmartDeviceHomeController<T> {

    private static final String TAG = SmartPlugBaseHomeController.class.getSimpleName();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the controller, and
     * every queued on/off action posts through it via getHandler.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds the last relay value rendered by showRelayActive. It stays null until a value arrives
     * and is the input to creteOnOffActon.
     */
    private Boolean mLastReal;

    @Override
    public void setupView(final SetupViewContext<T> context) {
        setupMode(context);
        setupPairing(context);
        setupSwitch(context);
        super.setupView(context);
    }

    @Override
    protected void setupAfterConnected(final SetupViewContext<T> context) {
        super.setupAfterConnected(context);
        T smartPlugBase = context.getDevice();
        // Writes the phone's current time to the device on every connection, then requests the
        // mode so the mode listener from setupMode receives a fresh value.
        smartPlugBase.localTime().write(Calendar.getInstance().getTime());
        smartPlugBase.mode().read();

        // Turns on relay notifications so changes made on the device reach the relayActive
        // listener registered in setupSwitch.
        context.getEventsHelper().registerNotification(context.getRootView(), smartPlugBase.relayActive());
    }

    @Override
    protected boolean isTemporaryAction(SetupViewContext<T> context) {
        OnRegisterActionListener registerActionListener = ((OnRegisterActionListener) context.getActivity());
        return registerActionListener.getRegisterAction() instanceof SmartPlugBaseHomeController.SmarPlugOfOffAction;
    }

    private void onPressOnOffButton(T smartBaseDevice) {
        // Toggles the relay: it writes true unless the captured value equals true, so an empty or
        // false value writes true.
        smartBaseDevice.relayActive().write(!smartBaseDevice.relayActive().captureValue().equalsValue(true));
    }

    private void setOnOffButton(T smartBaseDevice, boolean value) {
        smartBaseDevice.relayActive().write(value);
    }

    private void setupSwitch(final SetupViewContext<T> context) {
        T smartBaseDevice = context.getDevice();
        final ImageView switchIcon = (ImageView) context.getRootView().findViewById(R.id.switch_icon);
        final ImageView powerIcon = (ImageView) context.getRootView().findViewById(R.id.power_icon);

        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Failures from the write or the registration go to MessagePresenter and are not
                // passed to the click dispatcher.
                try {
                    // Write directly when the device is in state 4, otherwise queue a connection action
                    if (context.getDevice().getState() == BluetoothLeDevice.STATE_CONNECTED) {
                        onPressOnOffButton(context.getDevice());
                    } else {
                        ((OnRegisterActionListener) context.getActivity()).onRegisterAction(creteOnOffActon(context));
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });

        // The advertised on/off state refreshes the icons without a connection; the status is cast
        // to SmartPlugBaseAdvertisementStatus.
        context.getAdvertisementEventListener().registerAdvertisementEventListener(smartBaseDevice, new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus bs) {
                showRelayActive(context, switchIcon, powerIcon, ((SmartPlugBaseAdvertisementStatus) bs).getOnOff());
            }
        });

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), smartBaseDevice.relayActive(),
                new ObservableValue.OnValueChangedListener<Boolean>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Boolean> v) {
                        // A present value is always drawn; an empty value is drawn only when no
                        // on/off action is pending.
                        if (v.hasValue() || !isTemporaryAction(context)) {
                            showRelayActive(context, switchIcon, powerIcon, v);
                        }
                    }
                });

        // The initial render uses whatever value is captured now, which may be empty and so hide
        // both icons.
        showRelayActive(context, switchIcon, powerIcon, context.getDevice().relayActive().captureValue());
    }

    private void invisibleModeIcon(SetupViewContext<SmartPlug> context) {
        ImageView modeIcon = (ImageView) context.getRootView().findViewById(R.id.mode_icon);
        modeIcon.setVisibility(View.INVISIBLE);
    }

    private ConnectionAction creteOnOffActon(SetupViewContext<T> context) {
        // The target is the opposite of the last shown state: null or false gives true, and true
        // gives false.
        return new SmarPlugOfOffAction(context, !Boolean.TRUE.equals(mLastReal));
    }

    private void showMode(SetupViewContext<T> context, ImageView switchIcon, ImageView modeIcon, ObservableValue.CapturedValue<Byte> mode) {
        Log.d(TAG, String.format("SmartPlugHomeController.showMode (mode = %s)", mode.toString()));

        // With no mode value, both the switch and the mode icon are hidden.
        if (!mode.hasValue()) {
            switchIcon.setVisibility(View.INVISIBLE);
            modeIcon.setVisibility(View.INVISIBLE);
        } else if (!isTemporaryAction(context)) {
            modeIcon.setVisibility(View.VISIBLE);
            // Values 0, 1 and 2 show the switch with ico_on_off, ico_movt and ico_timer. Value 3
            // hides the switch and shows ico_temp. Any other value makes the mode icon visible but
            // leaves its image unchanged.
            switch (mode.getValue()) {
                case 0:
                    switchIcon.setVisibility(View.VISIBLE);
                    modeIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.ico_on_off));
                    break;
                case 2:
                    switchIcon.setVisibility(View.VISIBLE);
                    modeIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.ico_timer));
                    break;
                case 1:
                    switchIcon.setVisibility(View.VISIBLE);
                    modeIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.ico_movt));
                    break;
                case 3:
                    switchIcon.setVisibility(View.INVISIBLE);
                    modeIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.ico_temp));
                    break;
            }
        }
    }

    private void showRelayActive(SetupViewContext<T> context, ImageView switchIcon, ImageView powerIcon, ObservableValue.CapturedValue<Boolean> relayActive) {
        Log.d(TAG, String.format("SmartPlugBaseHomeController.showRelayActive (%s)", relayActive.toString()));

        // Both icons are visible only when a relay value is present.
        switchIcon.setVisibility(relayActive.hasValue() ? View.VISIBLE : View.INVISIBLE);
        powerIcon.setVisibility(!relayActive.hasValue() ? View.INVISIBLE : View.VISIBLE);

        if (relayActive.hasValue()) {
            // Records the shown value so the next queued toggle inverts it.
            mLastReal = relayActive.getValue();
            if (relayActive.getValue()) {
                switchIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.switch_on));
                powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.power_on));
            } else {
                switchIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.switch_off));
                powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.power_off));
            }
        }
    }

    /**
     * Forwards the device's three pairing callbacks to the activity only when it implements
     * ShowConnectionParingListener; otherwise they are dropped.
     */
    private void setupPairing(final SetupViewContext<T> context) {
        T device = context.getDevice();
        device.setOnPairingRequestedListener(new SmartPairingDevice.OnPairingRequestedListener() {
            public void onPairingRequired() {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener) context.getActivity()).showPairing((SmartPairingDevice) context.getDevice());
                }
            }

            public void onCheckingParingStart() {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener) context.getActivity()).onCheckingParingStarted((SmartPairingDevice) context.getDevice());
                }
            }

            public void onCheckingParingEnd(boolean success) {
                if (context.getActivity() instanceof ShowConnectionParingListener) {
                    ((ShowConnectionParingListener) context.getActivity()).onCheckingParingEnd((SmartPairingDevice) context.getDevice(), success);
                }
            }
        });
    }

    private void setupMode(final SetupViewContext<T> context) {
        T smartBaseDevice = context.getDevice();

        final ImageView switchIcon = (ImageView) context.getRootView().findViewById(R.id.switch_icon);
        final ImageView modeIcon = (ImageView) context.getRootView().findViewById(R.id.mode_icon);

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), smartBaseDevice.mode(), new
                ObservableValue.OnValueChangedListener<Byte>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Byte> v) {
                        // Uses the same filter as the relay listener: an empty mode is drawn only
                        // when no on/off action is pending.
                        if (v.hasValue() || !isTemporaryAction(context)) {
                            showMode(context, switchIcon, modeIcon, v);
                        }
                    }
                });

        context.getAdvertisementEventListener().registerAdvertisementEventListener(smartBaseDevice, new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus bs) {
                // Advertised modes go straight to showMode, which still applies the pending-action
                // rule when a value is present.
                showMode(context, switchIcon, modeIcon, ((SmartPlugBaseAdvertisementStatus) bs).getMode());
            }
        });
        showMode(context, switchIcon, modeIcon, context.getDevice().mode().captureValue());
    }

    /**
     * Pending connection action that writes a fixed relay value at most once, after the base
     * action class decides to run it.
     */
    private class SmarPlugOfOffAction extends SimpleDeviceAction<T, Boolean> {
        private final SetupViewContext<T> mSetupViewContext;
        private final boolean mRealyValue;
        /**
         * Starts false and is set on the first action() call, so later calls do nothing.
         */
        public boolean wasChanged;

        public SmarPlugOfOffAction(SetupViewContext<T> setupViewContext, boolean realyValue) {
            super(setupViewContext.getDevice(), setupViewContext.getActivity());
            mSetupViewContext = setupViewContext;
            mRealyValue = realyValue;
        }

        @Override
        protected ObservableValue<Boolean> getObservableValue() {
            return mSetupViewContext.getDevice().relayActive();
        }

        @Override
        protected EventControl getEventHelper() {
            return mSetupViewContext.getEventsHelper();
        }

        @Override
        protected Handler getHandler() {
            // Shares the controller's handler, so every action instance posts to the same looper.
            return mHandler;
        }

        @Override
        protected synchronized void action() {
            // Because the method is synchronized and the flag is checked first, two overlapping
            // calls still produce only one relay write.
            if (!wasChanged) {
                wasChanged = true;
                // mDevice is the device passed to the super constructor from the setup context, so
                // casting it to T holds.
                T smartBaseDevice = (T) mDevice;
                setOnOffButton(smartBaseDevice, mRealyValue);
            }
        }
    }

}
