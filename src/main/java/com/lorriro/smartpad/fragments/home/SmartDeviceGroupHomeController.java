/*
 * Binds one home-screen row to a group of smart devices. setupView fills in the group name and
 * icon and makes the icon open the group control. It also subscribes to RSSI and connection-state
 * changes of every member device and of the group itself. All listeners go through the context's
 * event helper and advertisement listener, and the views are looked up under the context's root
 * view. RSSI readings from any of these sources are mapped to one of five signal-bar drawables by
 * fixed thresholds. Subclasses supply isTemporaryAction.
 */
package com.lorriro.smartpad.fragments.home;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.AdvertisementEventGroupListener;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;
import com.lorriro.smartpad.ui.DeviceIconHelper;
import com.lorriro.smartpad.ui.EventListner;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class SmartDeviceGroupHomeController<D extends SmartDevice, T extends SmartDeviceGroup<D>> {

    private static final String TAG = Debug.getClassTag(SmartDeviceGroupHomeController.class);

    /**
     * A null context is rejected before any view is touched. The steps then run in a fixed order:
     * icon click, name, icon, RSSI, connection. The RSSI and connection steps draw an initial
     * state right after registering their listeners, so later events only update what is already
     * shown.
     */
    public void setupView(SetupGroupViewContext<D, T> context) {
        if (context == null)
            throw new IllegalArgumentException("context is missing.");

        setupShowDeviceControl(context);
        setupDeviceName(context);
        setupDeviceIcon(context);
        setupRssi(context);
        setupConnection(context);
    }

    protected void setupShowDeviceControl(final SetupGroupViewContext<D, T> context) {
        // The click handler is attached only when a show-control listener was supplied; otherwise
        // this code leaves the icon without a click handler.
        if (context.getShowDeviceControlListener() != null) {

            final View view = context.getRootView();

            View deviceIconView = view.findViewById(R.id.group_icon);

            deviceIconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The whole group, not a single device, is handed to the listener.
                    context.getShowDeviceControlListener().onShowGroupControl(context.getGroup());
                }
            });
        }
    }

    protected void setupDeviceName(final SetupGroupViewContext<D, T> context) {
        TextView groupNameTextView = (TextView) context.getRootView().findViewById(R.id.group_name);
        groupNameTextView.setText(context.getGroup().getName());

    }

    protected void setupDeviceIcon(SetupGroupViewContext<D, T> context) {
        ImageView deviceIconView = (ImageView) context.getRootView().findViewById(R.id.group_icon);

        DeviceIconHelper.showGroupIcon(context.getGroup(), deviceIconView);
    }

    protected void setupRssi(SetupGroupViewContext<D, T> context) {

        final ImageView rssiBar = (ImageView) context.getRootView().findViewById(R.id.rssi_bar);

        // Each device gets two subscriptions that compete for the same bar. A change of the
        // device's RSSI value redraws from the group's aggregate rssi(). An advertisement update
        // instead draws that one device's advertised RSSI directly. Whichever event arrives last
        // decides what is shown.
        for (D device : context.getGroup().getDevices()) {

            context.getEventsHelper().registerOnValueChangedListener(context.getRootView(),
                    device.rssi(), new ObservableValue.OnValueChangedListener<Integer>() {
                        @Override
                        public void onValueChanged(ObservableValue.CapturedValue<Integer> rssi) {
                            Log.d(TAG, "rssi.onValueChanged");
                            showRssi(context, rssiBar, context.getGroup().rssi());
                        }
                    }
            );

            context.getAdvertisementEventListener().registerAdvertisementEventListener(device, new IAdvertisementEventListener() {
                @Override
                public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                    showRssi(context, rssiBar, deviceStatus.getRSSI());
                }
            });
        }

        // A further advertisement listener is registered on the group itself, so group-level
        // advertisements also redraw the bar.
        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getGroup(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {

                showRssi(context, rssiBar, deviceStatus.getRSSI());
            }
        });

        // Draws the bar once from the group's current RSSI, so it is correct before any event
        // fires.
        showRssi(context, rssiBar, context.getGroup().rssi());
    }

    protected void setupConnection(final SetupGroupViewContext<D, T> context) {
        // Each device gets a state listener that shows its connection state and repeats the
        // post-connect setup every time the device reaches the connected state.
        for (final D device : context.getGroup().getDevices()) {
            context.getEventsHelper().registerOnStateChangedListener(context.getRootView(), device,
                    new BluetoothLeDevice.OnStateChangeListener() {
                        @Override
                        public void onStateChanged() {
                            ConnectionStatePresenter.getInstance().showConnectionState(device);

                            if (device.getState() == BluetoothLeDevice.STATE_CONNECTED) {
                                setupAfterConnected(context, device);
                            }
                        }

                    }
            );

            // Catches up on the state each device already has. A connected device goes straight to
            // setupAfterConnected, and any other non-disconnected state is shown by the presenter.
            // A disconnected device is not drawn here.
            if (device.getState() != BluetoothLeDevice.STATE_DISCONNECTED) {
                if (device.getState() == BluetoothLeDevice.STATE_CONNECTED) {
                    setupAfterConnected(context, device);
                } else {

                    ConnectionStatePresenter.getInstance().showConnectionState(device);
                }
            }
        }
    }


    /**
     * Can run several times for the same device: once at setup if already connected, then again on
     * every transition to connected.
     */
    protected void setupAfterConnected(SetupGroupViewContext<D, T> context, D device) {
        context.getEventsHelper().registerNotification(context.getRootView(), device.rssi());
    }

    /**
     * Thresholds in dBm: >= -65 gives 4 bars, >= -75 gives 3, >= -82 gives 2 and >= -90 gives 1.
     * Anything lower, or no value, gives 0 bars. For example, -78 fails the first two checks and
     * passes >= -82, so it shows 2 bars.
     */
    private void showRssi(final SetupGroupViewContext<D, T> context, ImageView rssiBar, ObservableValue.CapturedValue<Integer> rssi) {

        Log.d(TAG, String.format("SmartDeviceGroupHomeController.showRssi (%s)", rssi.toString()));

        int deviceIconResourceId = R.drawable.bluetooth_0bar;

        if (rssi.hasValue() && rssi.getValue() >= -65) {
            deviceIconResourceId = R.drawable.bluetooth_4bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -75) {
            deviceIconResourceId = R.drawable.bluetooth_3bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -82) {
            deviceIconResourceId = R.drawable.bluetooth_2bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -90) {
            deviceIconResourceId = R.drawable.bluetooth_1bar;
        }

        Drawable rssiBarDrawable = Application.getInstance().getResources().getDrawable(deviceIconResourceId);
        rssiBar.setImageDrawable(rssiBarDrawable);
    }


    /**
     * Returns false as soon as any device is disconnected or disconnecting. Connecting and
     * connected both count as connected, and an empty group returns true.
     */
    public boolean isEverDeviceConnected(SetupGroupViewContext<D, T> context) {
        boolean returnValue = true;

        for (D device : context.getGroup().getDevices()) {
            if (device.getState() == BluetoothLeDevice.STATE_DISCONNECTED
                    || device.getState() == BluetoothLeDevice.STATE_DISCONNECTING) {
                returnValue = false;
                break;
            }
        }

        return returnValue;
    }


    protected abstract boolean isTemporaryAction(SetupGroupViewContext<D, T> context);


    /**
     * Immutable bundle of everything the setup steps need. The constructor rejects a null
     * activity, event helper, root view or group. The advertisement listener and show-control
     * listener may be null here, but setupRssi calls the advertisement listener unconditionally,
     * so setupView needs it.
     */
    public static class SetupGroupViewContext<D extends SmartDevice,
            T extends SmartDeviceGroup<D>> {

        private final Activity mActivity;
        private final AdvertisementEventGroupListener mAdvertisementEventListener;
        private final EventListner mEventsHelper;
        private final HomeFragment.OnShowDeviceControlListener mShowDeviceControlListener;

        private final View mRootView;
        private final T mGroup;

        public SetupGroupViewContext(Activity activity,
                                     EventListner eventsHelper,
                                     AdvertisementEventGroupListener advertisementEventListener,
                                     HomeFragment.OnShowDeviceControlListener showDeviceControlListener,
                                     View rootView,
                                     T group) {
            if (activity == null)
                throw new IllegalArgumentException("activity is missing.");
            if (eventsHelper == null)
                throw new IllegalArgumentException("eventsHelper is missing.");
            if (rootView == null)
                throw new IllegalArgumentException("rootView is missing.");
            if (group == null)
                throw new IllegalArgumentException("group is missing.");

            mActivity = activity;
            mEventsHelper = eventsHelper;
            mShowDeviceControlListener = showDeviceControlListener;
            mRootView = rootView;
            mGroup = group;
            mAdvertisementEventListener = advertisementEventListener;
        }

        public Activity getActivity() {
            return mActivity;
        }


        public EventListner getEventsHelper() {
            return mEventsHelper;
        }

        public HomeFragment.OnShowDeviceControlListener getShowDeviceControlListener() {
            return mShowDeviceControlListener;
        }

        public View getRootView() {
            return mRootView;
        }

        public T getGroup() {
            return mGroup;
        }

        public AdvertisementEventGroupListener getAdvertisementEventListener() {
            return mAdvertisementEventListener;
        }
    }

}
