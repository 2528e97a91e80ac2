/*
 * Drives one fixed device to a connected state and then calls the subclass's onConnected().
 * trigger() calls onConnected() at once if the device is already connected. If it is disconnected,
 * trigger() hooks a state listener and then connects. In any other state it does nothing. The
 * listener is keyed to this action: it refreshes the connection display on every change and
 * unregisters on the first connected state.
 */
package com.lorriro.smartpad.connectionaction;

import android.content.Context;

import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;
import com.lorriro.smartpad.ui.ConnectionStatePresenter;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.utils.Check;

/**
 * Action, that control connection between phone and device and wait for calling onConnected() function
 *
 * @param <T> type of SmartDevice
 */
public abstract class DeviceConnectionAction<T extends SmartDevice> implements ConnectionAction<T> {

    SmartPairingDevice.OnPairingRequestedListener mPairingRequestedListener;
    protected final T mDevice;

    public void setPairingRequestedListener(SmartPairingDevice.OnPairingRequestedListener pairingRequestedListener) {
        mPairingRequestedListener = pairingRequestedListener;
    }

    /**
     * Check rejects a null device here, so the final mDevice is never null.
     */
    public DeviceConnectionAction(T device) {
        Check.Argument.isNotNull(device, "device");
        mDevice = device;
    }

    @Override
    public boolean isActionValid(T device) {
        Check.Argument.isNotNull(device, "device");
        // Matches by address, so a distinct object for the same physical device still counts as
        // valid.
        return device.getAddress().equals(mDevice.getAddress());
    }

    @Override
    public void trigger(Context context) {
        // 0 = disconnected, 4 = connected
        if (mDevice.getState() == BluetoothLeDevice.STATE_DISCONNECTED) {
            connectToSelectedDevice(context);
        } else if (mDevice.getState() == BluetoothLeDevice.STATE_CONNECTED) {
            onConnected();
        }
    }

    private void connectToSelectedDevice(Context context) {
        // Registering before connect() means a state change raised during the connect call is
        // already observed.
        registerConnectListener(context);
        mDevice.connect();
    }

    private void registerConnectListener(Context context) {
        // This action is the owner key here, the same key later passed to unregisterAllEvents.
        SmartPadApp.getInstance().getEventListner().registerOnStateChangedListener(this, mDevice, new BluetoothLeDevice.OnStateChangeListener() {
            @Override
            public void onStateChanged() {
                ConnectionStatePresenter.getInstance().showConnectionState(mDevice);
                if (mDevice.getState() == BluetoothLeDevice.STATE_CONNECTED) {
                    // Unregisters by this action as owner before onConnected() runs, so the state
                    // listener is dropped first.
                    SmartPadApp.getInstance().getEventListner().unregisterAllEvents(DeviceConnectionAction.this);
                    if (isActionValid(mDevice)) {
                        DeviceConnectionAction.this.onConnected();
                    }
                }
            }
        });
    }
}
