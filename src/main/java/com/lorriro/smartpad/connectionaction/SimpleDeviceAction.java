package com.lorriro.smartpad.connectionaction;

import android.content.Context;
import android.os.Handler;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.EventControl;

import pl.zalbeno.bluetoothle.ObservableValue;

/**
 *  abstract simple action, that works only with single device. Must be used in class, that implements OnRegisterActionListener.
 *
 * @param <T> type of SmartDevice
 * @param <E> type of observable value in device
 */
public abstract class SimpleDeviceAction<T extends SmartDevice, E> extends DeviceConnectionAction<T> {

    /**
     * The Context must implement OnRegisterActionListener. The cast happens only in the delayed
     * teardown, so a wrong type fails there, not here.
     */
    private final Context mContext;

    /**
     * Constructor
     *
     * @param device device
     * @param context context
     */
    public SimpleDeviceAction(T device, Context context) {
        super(device);
        mContext = context;
    }

    @Override
    public boolean onConnected() {
            // If a value is already captured, the action runs at once. Otherwise it waits for a
            // value notification registered under mDevice, which teardown's
            // unregisterAllEvents(mDevice) removes.
            if (getObservableValue().captureValue().hasValue()) {
                onMomentAction(getObservableValue().captureValue());
            } else {
                getEventHelper().registerOnValueChangedListener(mDevice, getObservableValue(), new ObservableValue.OnValueChangedListener<E>() {
                    private boolean mHandled;

                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<E> settings) {
                            // Only the first notification that arrives before teardown calls
                            // onMomentAction(); later ones are ignored.
                            if (mHandled) {
                                return;
                            }
                            mHandled = true;
                            SimpleDeviceAction.this.onMomentAction(settings);
                    }
                });
            }
            return true;
    }

    /**
     * abstract function, that performs the action on the connected device
     */
    protected abstract void action();

    /**
     * Performs the action, then after a short delay unregisters events, disconnects and unregisters this action.
     * @param value captured value of the observed characteristic
     */
    protected void onMomentAction(ObservableValue.CapturedValue<E> value) {
            action();
            // Teardown runs 500 ms after action() on the subclass's Handler, always in this order:
            // events removed, device disconnected, then the action unregistered.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getEventHelper() may return null. In that case only the disconnect and the
                    // unregister happen.
                    if (getEventHelper()!=null) {
                        getEventHelper().unregisterAllEvents(mDevice);
                    }
                    mDevice.disconnect();
                    ((OnRegisterActionListener) mContext).unRegisterAction();
                }
            }, 500);
    }

    protected abstract ObservableValue<E> getObservableValue();
    protected abstract EventControl getEventHelper();
    protected abstract Handler getHandler();
}
