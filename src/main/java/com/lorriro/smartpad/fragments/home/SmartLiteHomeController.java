/*
 * Binds the home-screen widgets for a single SmartLite lamp to its settings and mode values.
 * setupView wires the on/off switch, then the mode icons, then the base class. Each part listens
 * to the device's settings (and, for mode, the mode characteristic) and to its advertisements,
 * then paints once from the current captured values. A tap toggles the lamp at once when
 * connected; otherwise a SmartLiteOfOffAction goes to the activity, which must implement
 * OnRegisterActionListener. addAlarm builds an on/off alarm for the device and registers it with
 * the app.
 */
package com.lorriro.smartpad.fragments.home;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.connectionaction.ConnectionAction;
import com.lorriro.smartpad.connectionaction.OnRegisterActionListener;
import com.lorriro.smartpad.connectionaction.SimpleDeviceAction;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.builder.AlarmBuilder;
import com.lorriro.smartpad.settings.alarm.coldown.ColdownFactory;
import com.lorriro.smartpad.settings.alarm.message.MessageGeneratorFactory;
import com.lorriro.smartpad.ui.EventControl;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;

public class SmartLiteHomeController extends SmartDeviceHomeController<SmartLite> {

    private final static String TAG = Debug.getClassTag(SmartLiteHomeController.class);

    /**
     * Bound to the Looper of the creating thread; handed to the pending on/off action through
     * getHandler.
     */
    Handler mHandler = new Handler();

    @Override
    public void setupView(final SetupViewContext<SmartLite> context) {
        setupSwitch(context);
        setupMode(context);
        super.setupView(context);
    }

    /**
     * Holds the last alarm built by addAlarm, which is also registered with SmartPadApp.
     */
    private Alarm<SmartLite, Boolean> mAlarm;

    /**
     * True only while the activity's registered action is this controller's on/off action; the
     * cast requires the activity to implement OnRegisterActionListener.
     */
    @Override
    protected boolean isTemporaryAction(SetupViewContext<SmartLite> context) {
        return ((OnRegisterActionListener) context.getActivity()).getRegisterAction() instanceof SmartLiteOfOffAction;
    }

    /**
     * The settings read happens on every connection, even when a value is already captured; the
     * result arrives through the listeners in setupSwitch and setupMode.
     */
    @Override
    protected void setupAfterConnected(SetupViewContext<SmartLite> context) {
        super.setupAfterConnected(context);
        context.getDevice().settings().read();
    }

    /**
     * Deferred on/off for a lamp that is not connected. It gives the base SimpleDeviceAction the
     * device's settings as its observable value, plus the events helper and this controller's
     * handler.
     */
    private class SmartLiteOfOffAction extends SimpleDeviceAction<SmartLite, Settings> {

        private final SetupViewContext<SmartLite> mSetupViewContext;
        /**
         * Starts false and is set by the first action() call; nothing here resets it.
         */
        public boolean wasChanged;

        public SmartLiteOfOffAction(SetupViewContext<SmartLite> setupViewContext) {
            super(setupViewContext.getDevice(), setupViewContext.getActivity());
            mSetupViewContext = setupViewContext;
        }

        @Override
        protected ObservableValue<Settings> getObservableValue() {
            return mSetupViewContext.getDevice().settings();
        }

        @Override
        protected EventControl getEventHelper() {
            return mSetupViewContext.getEventsHelper();
        }

        @Override
        protected Handler getHandler() {
            return mHandler;
        }

        /**
         * Because of wasChanged, each action object toggles at most once, so a second call cannot
         * flip the lamp back to where it started.
         */
        @Override
        protected void action() {
            if (!wasChanged) {
                wasChanged = true;
                onPressOnOffButton(mDevice);
            }
        }
    };

    private void setupSwitch(final SetupViewContext<SmartLite> context) {
        final ImageView switchIcon = (ImageView) context.getRootView().findViewById(R.id.switch_icon);
        final ImageView powerIcon = (ImageView) context.getRootView().findViewById(R.id.power_icon);

        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // state 4: device is connected, act immediately
                if (context.getDevice().getState() == BluetoothLeDevice.STATE_CONNECTED) {
                    // Toggles from the device's captured settings; a tap before any settings are
                    // known does nothing.
                    onPressOnOffButton(context.getDevice());
                } else {
                    ((OnRegisterActionListener) context.getActivity()).onRegisterAction(creteOnOffActon(context));
                }
            }
        });

        // Unlike the group controller, the switch repaints from the update's own captured value,
        // and empty updates are ignored.
        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().settings(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                if (capturedValue.hasValue()) {
                    // Second-version settings trigger a read of the mode characteristic, whose
                    // result the mode listener in setupMode picks up.
                    if (capturedValue.getValue().isSecondVersion()) {
                        context.getDevice().mode().read();
                    }
                    showSwitch(switchIcon, powerIcon, capturedValue);
                }
            }
        });

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus advertisementStatus) {
                // Advertised settings repaint the switch without a connection; the cast assumes
                // SmartLiteAdvertisementStatus for this device.
                showSwitch(switchIcon, powerIcon, ((SmartLiteAdvertisementStatus) advertisementStatus).getSettings());
            }
        });

        // Initial paint from whatever settings are already captured, possibly none.
        showSwitch(switchIcon, powerIcon, context.getDevice().settings().captureValue());
    }

    /**
     * Reads the latest captured settings: isOn true turns the lamp off, false turns it on; with no
     * value nothing is sent.
     */
    private static void onPressOnOffButton(SmartLite smartLite) {
        ObservableValue.CapturedValue<Settings> settings = smartLite.settings().captureValue();

        if (settings.hasValue()) {
            if (settings.getValue().getIsOn()) {
                smartLite.turnOff();
            } else {
                smartLite.turnOn();
            }
        }
    }

    private ConnectionAction creteOnOffActon(final SetupViewContext<SmartLite> context) {
        return new SmartLiteOfOffAction(context);
    }

    /**
     * No settings: both icons are hidden with INVISIBLE, so the layout keeps their space. With
     * settings both icons follow isOn, so on gives switch_on and power_on, and off gives
     * switch_off and power_off.
     */
    private void showSwitch(ImageView switchIcon, ImageView powerIcon, ObservableValue.CapturedValue<Settings> settings) {
        if (!settings.hasValue()) {
            powerIcon.setVisibility(View.INVISIBLE);
            switchIcon.setVisibility(View.INVISIBLE);
            powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.power_off));
        } else {
            powerIcon.setVisibility(View.VISIBLE);
            switchIcon.setVisibility(View.VISIBLE);
            switchIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(settings.getValue().getIsOn() ? R.drawable.switch_on : R.drawable.switch_off));
            powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(settings.getValue().getIsOn() ? R.drawable.power_on : R.drawable.power_off));
        }
    }

    /**
     * Both showManualMode and showMode set modeIcon visibility, and in each path here showMode
     * runs last, so its choice wins.
     */
    private void setupMode(final SetupViewContext<SmartLite> context) {
        final ImageView modeIcon = (ImageView) context.getRootView().findViewById(R.id.mode_icon);
        final ImageView modeColor = (ImageView) context.getRootView().findViewById(R.id.mode_color);
        final ImageView manualIcon = (ImageView) context.getRootView().findViewById(R.id.manual_icon);

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().settings(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                // Empty settings updates are skipped entirely, so the mode icons keep their last
                // state.
                if (capturedValue.hasValue()) {
                    if (capturedValue.getValue().isSecondVersion()) {
                        context.getDevice().mode().read();
                    }
                    showManualMode(modeIcon, manualIcon, context.getDevice().mode().captureValue(), capturedValue, context.getDevice());
                    showMode(modeIcon, modeColor, capturedValue, context.getDevice());
                }
            }
        });

        // A mode change refreshes only the manual and mode icons, paired with the device's
        // currently captured settings.
        context.getEventsHelper().registerOnValueChangedListener(context.getDevice(), context.getDevice().mode(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> capturedValue) {
                showManualMode(modeIcon, manualIcon, capturedValue, context.getDevice().settings().captureValue(), context.getDevice());
            }
        });

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus advertisementStatus) {
                // The manual icon uses the advertised mode with the device's captured settings,
                // while showMode uses the advertised settings, so the two can rest on different
                // sources.
                showManualMode(modeIcon, manualIcon, ((SmartLiteAdvertisementStatus) advertisementStatus).getMode(), context.getDevice().settings().captureValue(), context.getDevice());
                showMode(modeIcon, modeColor, ((SmartLiteAdvertisementStatus) advertisementStatus).getSettings(), context.getDevice());
            }
        });

        // One read is requested when the captured settings are second-version, and the next check
        // reads again when the device reports second version; both true means two reads.
        if (context.getDevice().settings().captureValue().hasValue() && context.getDevice().settings().captureValue().getValue().isSecondVersion()) {
            context.getDevice().mode().read();
        }

        if (context.getDevice().isSecondVersion()) {
            context.getDevice().mode().read();
        }

        // Initial paint from captured values so the icons are right before any event; showMode
        // runs last and sets the final modeIcon visibility.
        showManualMode(modeIcon, manualIcon, context.getDevice().mode().captureValue(), context.getDevice().settings().captureValue(), context.getDevice());
        showMode(modeIcon, modeColor, context.getDevice().settings().captureValue(), context.getDevice());
    }

    /**
     * isSecond holds when the device, its settings or a present mode value say so. Not second:
     * mode icon shown, manual icon gone. Second without mode: both gone. With mode: manual icon
     * shown, byte 0 giving ico_on_off and 2 giving ico_timer, while any other byte leaves the
     * earlier image. Example: a second-version device whose mode is not yet read hides both icons
     * until the mode arrives.
     */
    private void showManualMode(ImageView modeIcon, ImageView manualIcon, ObservableValue.CapturedValue<Byte> mode, ObservableValue.CapturedValue<Settings> settings, SmartLite smartLite) {
        final boolean isSecond = smartLite != null && smartLite.isSecondVersion() || settings.hasValue() && settings.getValue().isSecondVersion() || mode.hasValue();
        if (!isSecond) {
            manualIcon.setVisibility(View.GONE);
            modeIcon.setVisibility(View.VISIBLE);
        } else if (!mode.hasValue()) {
            modeIcon.setVisibility(View.GONE);
            manualIcon.setVisibility(View.GONE);
        } else if (mode.hasValue()) {

            modeIcon.setVisibility(View.GONE);
            manualIcon.setVisibility(View.VISIBLE);

            switch (mode.getValue().byteValue()) {
                case 0:
                    manualIcon.setImageResource(R.drawable.ico_on_off);
                    break;
                case 2:
                    manualIcon.setImageResource(R.drawable.ico_timer);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * hasSecondVersion is true for a null device or a second-version one. The plain white or RGB
     * icon appears only when both the settings and the device are first-version. Otherwise the
     * bulb shows, white on a transparent background, or colour with the background set to the
     * settings' colour. Empty settings hide both views.
     */
    private void showMode(ImageView icon, ImageView color, ObservableValue.CapturedValue<Settings> capturedSettings, SmartLite smartLite) {
        final boolean hasSecondVersion = smartLite == null || smartLite.isSecondVersion();
        if (!capturedSettings.hasValue()) {
            icon.setVisibility(View.GONE);
            color.setVisibility(View.GONE);
        } else if (!capturedSettings.getValue().isSecondVersion() && !hasSecondVersion) {
            color.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(capturedSettings.getValue().getIsWhiteMode() ? R.drawable.ico_mode_white : R.drawable.ico_mode_rgb);
        } else {
            icon.setVisibility(View.GONE);
            color.setVisibility(View.VISIBLE);

            if (capturedSettings.getValue().getIsWhiteMode()) {
                color.setImageResource(R.drawable.icon_bulb_white);
                color.setBackgroundColor(Color.TRANSPARENT);
            } else {
                color.setImageResource(R.drawable.icon_bulb_color);
                // The tint is applied only in colour mode. White mode clears the background.
                color.setBackgroundColor(capturedSettings.getValue().getColor());
            }
        }
    }

    /**
     * Each call builds a new alarm for this device with a change cooldown and an on/off message
     * generator, replaces mAlarm, and adds the alarm to SmartPadApp.
     */
    private void addAlarm(SetupViewContext<SmartLite> context) {
        mAlarm = AlarmBuilder.newAlarm().device(context.getDevice()).onOff(true).cooldown(ColdownFactory.createChangeCooldown()).messageGenerator(MessageGeneratorFactory.<SmartLite>createOnOffMessage(true)).build();
        SmartPadApp.getInstance().addAlarm(mAlarm);
    }
}
