/*
 * Binds one home-screen row to a single smart device, showing its name, icon, signal bars and
 * connection state, and keeps each current through listeners registered via the context. Names
 * from the device's name value and from advertisements are both written back to the device before
 * being shown. When the device is connected, it is saved as a known device, its firmware revision
 * is read and RSSI notifications are registered. Subclasses decide isTemporaryAction, which gates
 * how RSSI value changes are drawn.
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
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;
import com.lorriro.smartpad.ui.DeviceIconHelper;
import com.lorriro.smartpad.ui.EventListner;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public abstract class SmartDeviceHomeController<T extends SmartDevice> {

    private static final String TAG = Debug.getClassTag(SmartDeviceHomeController.class);

    public void setupView(SetupViewContext<T> context) {
       if (context == null)
            throw new IllegalArgumentException("context is missing.");

        setupShowDeviceControl(context);
        setupDeviceName(context);
        setupDeviceIcon(context);
        setupRssi(context);
        setupConnection(context);

        // refreshDevice is called only after every listener above is registered, at the end of
        // setupView.
        context.getAdvertisementEventListener().refreshDevice(context.getDevice());
    }

    protected void setupShowDeviceControl(final SetupViewContext<T> context) {
        if (context.getShowDeviceControlListener() != null) {

            final View view = context.getRootView();

            View deviceIconView = view.findViewById(R.id.device_icon);

            deviceIconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Any exception from onDeviceIconClick, including from subclass overrides, is
                    // shown through MessagePresenter instead of escaping the click handler.
                    try {
                        onDeviceIconClick(context);
                    } catch (Exception ex) {
                        MessagePresenter.getInstance().showException(ex);
                    }
                }
            });
        }
    }

    /**
     * Reached only through the handler set up above, which exists only when the show-control
     * listener is non-null.
     */
    protected void onDeviceIconClick(SetupViewContext<T> context) {
        context.getShowDeviceControlListener().onShowDeviceControl(context.getDevice());
    }

    protected void setupDeviceName(final SetupViewContext<T> context) {
        final TextView deviceNameView = (TextView) context.getRootView().findViewById(R.id.device_name);

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(), context.getDevice().deviceName(),
                new ObservableValue.OnValueChangedListener<String>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<String> name) {
                        // A present but empty name still passes this check and is stored on the
                        // device. showDeviceName then ignores it, so the label keeps its previous
                        // text.
                        if( name.hasValue() ) {
                            context.getDevice().setName(name.getValue());
                            showDeviceName(context, deviceNameView, name.getValue());
                        }
                    }
                }
        );

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {

            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {

                // The advertised name is stored on the device only when it is not null or empty,
                // the same names that showDeviceName skips.
                if (deviceStatus.getName() != null && deviceStatus.getName().length() != 0) {
                    context.getDevice().setName(deviceStatus.getName());
                }

                // Called even when the advertised name is null or empty; showDeviceName ignores
                // such names, so the label is left unchanged.
                showDeviceName(context, deviceNameView, deviceStatus.getName());
            }
        });

        // Initial label from the name already stored on the device, before any event arrives.
        showDeviceName(context, deviceNameView, context.getDevice().getName() );
    }

    protected void setupDeviceIcon(SetupViewContext<T> context) {
        ImageView deviceIconView = (ImageView) context.getRootView().findViewById(R.id.device_icon);

        DeviceIconHelper.showDeviceIcon(context.getDevice(), deviceIconView);
    }

    protected void setupRssi(SetupViewContext<T> context) {
        final ImageView rssiBar = (ImageView) context.getRootView().findViewById(R.id.rssi_bar);

        context.getEventsHelper().registerOnValueChangedListener(context.getRootView(),
                context.getDevice().rssi(), new ObservableValue.OnValueChangedListener<Integer>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Integer> rssi) {

                        // This path redraws only when the value has disappeared and the subclass
                        // reports a temporary action, which yields 0 bars. Actual readings reach
                        // the bar through advertisements and the initial draw below.
                        if (!rssi.hasValue() && isTemporaryAction(context)) {
                            showRssi(context, rssiBar, rssi);
                        }
                    }
                }
        );

        context.getAdvertisementEventListener().registerAdvertisementEventListener(context.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {

                showRssi(context, rssiBar, deviceStatus.getRSSI());
            }
        });

        // Draws the bar once from a captured snapshot of the device's current RSSI.
        showRssi(context, rssiBar, context.getDevice().rssi().captureValue());
    }

    protected void setupConnection(final SetupViewContext<T> context) {

        // On every state change the presenter shows the new state, and a transition to connected
        // reruns setupAfterConnected.
        context.getEventsHelper().registerOnStateChangedListener(context.getRootView(), context.getDevice(),
                new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {

                        ConnectionStatePresenter.getInstance().showConnectionState(context.getDevice());

                        if( context.getDevice().getState() == BluetoothLeDevice.STATE_CONNECTED ) {
                            setupAfterConnected(context);
                        }
                    }
                }
        );

        // Catches up on the current state. Connected goes straight to the post-connect setup, any
        // other non-disconnected state is shown by the presenter, and disconnected is not drawn
        // here.
        if (context.getDevice().getState() != BluetoothLeDevice.STATE_DISCONNECTED) {

            if( context.getDevice().getState() == BluetoothLeDevice.STATE_CONNECTED ) {
                setupAfterConnected(context);
            } else {
                ConnectionStatePresenter.getInstance().showConnectionState(context.getDevice());
            }
        }
    }

    protected void connectDevice(SetupViewContext<T> context) {
        context.getDevice().connect();
    }


    /**
     * Called after the device has connected: remembers it as a known device,
     * reads its firmware revision and enables RSSI notifications.
     */
    protected void setupAfterConnected(SetupViewContext<T> context) {
        // Runs at setup if the device is already connected and again on every transition to
        // connected, so each of these three calls may repeat for the same device.
        SmartSettingsProvider.getSmartPadSettings().saveKnownDevice(context.getDevice());
        context.getDevice().firmwareRevision().read();
        context.getEventsHelper().registerNotification(context.getRootView(), context.getDevice().rssi());
    }

    /**
     * Null or empty text leaves the label unchanged.
     */
    private void showDeviceName(SetupViewContext<T> context, TextView deviceNameView, String text) {

        if( text != null && text.length() != 0 ) {

            Log.d(TAG, String.format("SmartDeviceHomeController.showDeviceName (%s)", text));

            deviceNameView.setText(text);
        }
    }

    /**
     * Uses the same dBm thresholds as the group controller: >= -65 gives 4 bars, >= -75 gives 3,
     * >= -82 gives 2, >= -90 gives 1, otherwise 0. It also recolors the device name. For example,
     * -70 shows 3 bars with the highlighted color, while -95 or no value shows 0 bars with the
     * active color.
     */
    private void showRssi(SetupViewContext<T> context, ImageView rssiBar, ObservableValue.CapturedValue<Integer> rssi) {

        int deviceIconResourceId = R.drawable.bluetooth_0bar;
        Log.d(TAG, String.format("SmartDeviceHomeController.showRssi (%s)", rssi.toString()));

        TextView deviceNameView = (TextView) context.getRootView().findViewById(R.id.device_name);
        // The highlighted color is set first and is overridden only in the final branch, so every
        // reading of -90 or above keeps it.
        deviceNameView.setTextColor(context.getActivity().getResources().getColor(R.color.highlighted));

        if (rssi.hasValue() && rssi.getValue() >= -65) {
            deviceIconResourceId = R.drawable.bluetooth_4bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -75) {
            deviceIconResourceId = R.drawable.bluetooth_3bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -82) {
            deviceIconResourceId = R.drawable.bluetooth_2bar;
        } else if (rssi.hasValue() && rssi.getValue() >= -90) {
            deviceIconResourceId = R.drawable.bluetooth_1bar;
        } else {
            deviceNameView.setTextColor(context.getActivity().getResources().getColor(R.color.active));
        }

        Drawable rssiBarDrawable = Application.getInstance().getResources().getDrawable(deviceIconResourceId);
        rssiBar.setImageDrawable(rssiBarDrawable);
    }

    /**
     * Consulted only by the RSSI value-change listener, to decide whether a missing reading should
     * redraw the bar.
     */
    protected abstract boolean isTemporaryAction(SetupViewContext<T> context);


    /**
     * Immutable bundle for one device's row. The constructor rejects a null activity, event
     * helper, root view or device. The advertisement listener is accepted as null, but setupView,
     * setupDeviceName and setupRssi call it unconditionally, so it is required in practice.
     */
    public static class SetupViewContext<T extends SmartDevice> {

        private final Activity mActivity;
        private final AdvertisementEventGroupListener mAdvertisementEventListener;
        private final EventListner mEventsHelper;
        private final HomeFragment.OnShowDeviceControlListener mShowDeviceControlListener;

        private final View mRootView;
        private final T mDevice;

        public SetupViewContext(Activity activity,
                                EventListner eventsHelper,
                                AdvertisementEventGroupListener advertisementEventListener,
                                HomeFragment.OnShowDeviceControlListener showDeviceControlListener,
                                View rootView,
                                T device) {
            if (activity == null)
                throw new IllegalArgumentException("activity is missing.");
            if (eventsHelper == null)
                throw new IllegalArgumentException("eventsHelper is missing.");
            if (rootView == null)
                throw new IllegalArgumentException("rootView is missing.");
            if (device == null)
                throw new IllegalArgumentException("device is missing.");

            mActivity = activity;
            mEventsHelper = eventsHelper;
            mShowDeviceControlListener = showDeviceControlListener;
            mRootView = rootView;
            mDevice = device;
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

        public AdvertisementEventGroupListener getAdvertisementEventListener() {
            return mAdvertisementEventListener;
        }

        public View getRootView() {
            return mRootView;
        }

        public T getDevice() {
            return mDevice;
        }

    }
}
