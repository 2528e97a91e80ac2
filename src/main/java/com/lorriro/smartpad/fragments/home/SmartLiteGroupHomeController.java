/*
 * Binds the home-screen widgets for a group of SmartLite lamps to the group's shared settings and
 * mode values. setupView wires the switch first, then the mode icons, then the base class. Each
 * part registers listeners on every member device's settings and on the group's advertisement
 * events, then paints once from the group's current captured settings. A tap on the switch toggles
 * the group at once when it is connected; otherwise a SmartLiteGroupOfOffAction goes to the
 * hosting activity, which must implement OnRegisterActionListener. Painting goes through
 * showSwitch, showManualMode and showMode, which set visibility only from the captured values
 * passed to them.
 */
package com.lorriro.smartpad.fragments.home;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteGroupAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.connectionaction.ConnectionAction;
import com.lorriro.smartpad.connectionaction.OnRegisterActionListener;
import com.lorriro.smartpad.connectionaction.SimpleGroupAction;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.ui.EventControl;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicByteValue;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;

public class SmartLiteGroupHomeController extends SmartDeviceGroupHomeController<SmartLite, SmartLiteGroup> {

    private final static String TAG = Debug.getClassTag(SmartLiteGroupHomeController.class);

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the controller; the pending group action gets it through getHandler.
     */
    Handler mHandler = new Handler();

    @Override
    public void setupView(final SetupGroupViewContext<SmartLite, SmartLiteGroup> context) {
        setupSwitch(context);
        setupMode(context);
        super.setupView(context);
    }

    /**
     * True only while the activity's registered action is this controller's group on/off action.
     * setupMode uses it to decide whether an empty settings update should still repaint. The cast
     * requires the activity to implement OnRegisterActionListener.
     */
    @Override
    protected boolean isTemporaryAction(SetupGroupViewContext context) {
        return ((OnRegisterActionListener) context.getActivity()).getRegisterAction() instanceof SmartLiteGroupOfOffAction;
    }

    @Override
    protected void setupAfterConnected(SetupGroupViewContext<SmartLite, SmartLiteGroup> context, SmartLite smartLite) {
        super.setupAfterConnected(context, smartLite);

        // Settings are read only when none have been captured yet, so a reconnect that already has
        // settings issues no read; the result reaches the UI through the per-device settings
        // listeners registered in setupSwitch and setupMode.
        if (!smartLite.settings().captureValue().hasValue()) {
            smartLite.settings().read();
        }
    }

    /**
     * Wires the click handler, a settings listener for each member, and an advertisement listener,
     * then paints once, so the switch reflects known state before any event arrives.
     */
    private void setupSwitch(final SetupGroupViewContext<SmartLite, SmartLiteGroup> context) {
        final ImageView switchIcon = (ImageView) context.getRootView().findViewById(R.id.switch_icon);
        final ImageView powerIcon = (ImageView) context.getRootView().findViewById(R.id.power_icon);

        switchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // state 4: group is connected, act immediately
                if (context.getGroup().getState() == BluetoothLeDevice.STATE_CONNECTED) {
                    // Toggles from the group's captured settings; with nothing captured yet the
                    // tap does nothing.
                    onPressOnOffButton(context.getGroup());
                } else {
                    ((OnRegisterActionListener) context.getActivity()).onRegisterAction(creteOnOffActon(context));
                }
            }
        });

        // One listener per member device, but each repaints from the aggregate group settings
        // rather than that member's own captured value.
        for (SmartLite smartLite : context.getGroup().getDevices()) {

            context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), smartLite.settings(), new ObservableValue.OnValueChangedListener<Settings>() {
                @Override
                public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                    if (capturedValue.hasValue()) {
                        // Second-version settings trigger a re-read of the group's mode
                        // characteristic; mode() can be null for a group, hence the check.
                        if (capturedValue.getValue().isSecondVersion() && context.getGroup().mode() != null) {
                            context.getGroup().mode().read();
                        }
                        showSwitch(context, switchIcon, powerIcon, context.getGroup().settings());
                    }
                }
            });
        }

        // Advertisements carry settings of their own, so the switch can repaint without a
        // connection; the cast assumes this group's advertisements are
        // SmartLiteGroupAdvertisementStatus.
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getGroup(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus advertisementStatus) {
                showSwitch(context, switchIcon, powerIcon,  ((SmartLiteGroupAdvertisementStatus) advertisementStatus).getSettings());
            }
        });

        showSwitch(context, switchIcon, powerIcon, context.getGroup().settings());
    }

    /**
     * With settings whose isOn is true the group is turned off, otherwise on; with no captured
     * settings the press is ignored.
     */
    private static void onPressOnOffButton(SmartLiteGroup group) {
        ObservableValue.CapturedValue<Settings> settings = group.settings();

        if (settings.hasValue()) {
            if (settings.getValue().getIsOn()) {
                group.turnOff();
            } else {
                group.turnOn();
            }
        }
    }

    /**
     * No settings: the switch goes INVISIBLE, keeping its layout space, and the power icon shows
     * power_off. With settings the switch image follows isOn, while the power icon shows power_on
     * whether the lamps are on or off.
     */
    private void showSwitch(SetupGroupViewContext<SmartLite, SmartLiteGroup> context, ImageView switchIcon, ImageView powerIcon, ObservableValue.CapturedValue<Settings> settings) {
        if (!settings.hasValue()) {
            switchIcon.setVisibility(View.INVISIBLE);
            powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.power_off));
        } else {
            switchIcon.setVisibility(View.VISIBLE);
            switchIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(settings.getValue().getIsOn() ? R.drawable.switch_on : R.drawable.switch_off));
            powerIcon.setImageDrawable(Application.getInstance().getResources().getDrawable(R.drawable.power_on));
        }
    }

    /**
     * Both showManualMode and showMode set the visibility of modeIcon, so the call made last
     * decides it.
     */
    private void setupMode(final SetupGroupViewContext<SmartLite, SmartLiteGroup> context) {
        final ImageView modeIcon = (ImageView) context.getRootView().findViewById(R.id.mode_icon);
        final ImageView modeColor = (ImageView) context.getRootView().findViewById(R.id.mode_color);
        final ImageView modeManual = (ImageView) context.getRootView().findViewById(R.id.manual_icon);

        for (SmartLite smartLite : context.getGroup().getDevices()) {
            context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), smartLite.settings(), new ObservableValue.OnValueChangedListener<Settings>() {
                @Override
                public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                    // An update with a value always repaints. An empty update repaints only when
                    // no group on/off action is pending, so a pending action leaves the mode icons
                    // as they were.
                    if (capturedValue.hasValue() || !isTemporaryAction(context)) {

						showMode(context, modeIcon, modeColor, context.getGroup().settings(), context.getGroup());
                    }
                }
            });
        }

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getGroup(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus advertisementStatus) {
                // showMode runs second and overrides modeIcon visibility. Example: showManualMode
                // hides modeIcon for an advertised mode byte, then first-version settings on a
                // first-version group make showMode show it again.
                showManualMode(modeIcon, modeManual, ((SmartLiteGroupAdvertisementStatus) advertisementStatus).getMode(), ((SmartLiteGroupAdvertisementStatus) advertisementStatus).getSettings(), context.getGroup());
                showMode(context, modeIcon, modeColor, ((SmartLiteGroupAdvertisementStatus) advertisementStatus).getSettings(), context.getGroup());
            }
        });

        // A read is issued when the captured settings are second-version, and another in the next
        // check when the group itself is second-version; with both true, two reads are requested.
        if (context.getGroup().settings().hasValue() && context.getGroup().settings().getValue().isSecondVersion() && context.getGroup().mode() != null) {
            context.getGroup().mode().read();
        }

        if (context.getGroup().isSecondVersion() && context.getGroup().mode() != null) {
            context.getGroup().mode().read();
        }

        CharacteristicByteValue mode = context.getGroup().mode();
        // Without a mode characteristic, a newly built CapturedValue is passed so that
        // showManualMode never receives null.
        showManualMode(modeIcon, modeManual, mode != null ? mode.captureValue() : new ObservableValue.CapturedValue<Byte>("null"), context.getGroup().settings(), context.getGroup());
        showMode(context, modeIcon, modeColor, context.getGroup().settings(), context.getGroup());
    }

    /**
     * isSecond holds when the group, its settings or a present mode value say so (&& binds tighter
     * than ||). Not second: mode icon shown, manual icon gone. Second but no mode: both gone. Mode
     * present: manual icon shown with byte 0 giving ico_on_off, 2 giving ico_timer, and any other
     * byte keeping the previous image. Example: a first-version group with empty settings and mode
     * byte 2 counts as second through mode.hasValue and shows the timer.
     */
    private void showManualMode(ImageView modeIcon, ImageView manualIcon, ObservableValue.CapturedValue<Byte> mode, ObservableValue.CapturedValue<Settings> settings, SmartLiteGroup smartLiteGroup) {
        final boolean isSecond = smartLiteGroup != null && smartLiteGroup.isSecondVersion() || settings.hasValue() && settings.getValue().isSecondVersion() || mode.hasValue();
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

    private ConnectionAction creteOnOffActon(final SetupGroupViewContext<SmartLite, SmartLiteGroup> context) {
        return new SmartLiteGroupOfOffAction(context);
    }

    /**
     * Deferred on/off for a group that is not connected. It keeps the view context so the base
     * SimpleGroupAction can reach the events helper and this controller's handler. It supplies
     * each member's settings as the observable value, and action() toggles using the group's
     * captured settings.
     */
    private class SmartLiteGroupOfOffAction extends SimpleGroupAction<SmartLite, Settings> {

        private final SetupGroupViewContext<SmartLite, SmartLiteGroup> mSetupGroupViewContext;

        public SmartLiteGroupOfOffAction(SetupGroupViewContext<SmartLite, SmartLiteGroup> setupGroupViewContext) {
            super(setupGroupViewContext.getGroup(), setupGroupViewContext.getActivity());
            mSetupGroupViewContext = setupGroupViewContext;
        }

        /**
         * mGroup is the group the constructor passed to the base class; it is cast back to reach
         * SmartLiteGroup settings.
         */
        @Override
        protected void action() {
            onPressOnOffButton((SmartLiteGroup) mGroup);
        }

        @Override
        protected ObservableValue<Settings> getObservableValue(SmartLite device) {
            return device.settings();
        }

        @Override
        protected EventControl getEventHelper() {
            return mSetupGroupViewContext.getEventsHelper();
        }

        @Override
        protected Handler getHandler() {
            return mHandler;
        }
    };

    /**
     * hasSecondVersion is true when no group is given or the group reports second version. No
     * settings: both views are gone. Only first-version settings on a first-version group show the
     * plain white or RGB icon. Every other case shows the bulb: white bulb on a transparent
     * background, or colour bulb on the settings' colour. Example: first-version settings on a
     * second-version group still take the bulb branch.
     */
    private void showMode(final SetupGroupViewContext<SmartLite, SmartLiteGroup> context, ImageView icon, ImageView color, ObservableValue.CapturedValue<Settings> capturedSettings, SmartLiteGroup smartLiteGroup) {
        final boolean hasSecondVersion = smartLiteGroup == null || smartLiteGroup.isSecondVersion();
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
}
