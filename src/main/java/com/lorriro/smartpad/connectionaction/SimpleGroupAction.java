/*
 * Runs a one-shot action on a connected group, then tears the group down. onConnected() checks the
 * first device's observable value. If it already holds a value, the action runs now. Otherwise
 * value listeners keyed by the group go on every device that is not disconnected, and the first
 * callback carrying a value runs the action. After action(), a task delayed 3000 ms disconnects
 * all devices, unregisters the group's events and asks the context to drop this action.
 */
package com.lorriro.smartpad.connectionaction;

import android.content.Context;
import android.os.Handler;

import com.lorriro.smartpad.app.groups.SmartDeviceGroup;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.ui.EventControl;

import java.util.concurrent.atomic.AtomicInteger;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ObservableValue;

public abstract class SimpleGroupAction<T extends SmartDevice, D> extends GroupConnectionAction<T> {

    private AtomicInteger mObserver = new AtomicInteger();
    /**
     * Guard so that only the first callback with a value, from any device, runs the action.
     */
    public boolean wasChanged;
    /**
     * Must implement OnRegisterActionListener, because the delayed teardown casts it to that type.
     */
    private final Context mContext;


    public SimpleGroupAction(SmartDeviceGroup<T> group, Context context) {
        super(group);
        mContext = context;
    }

    @Override
    public boolean onConnected() {
        // the first device's value decides whether the action can run at once
        ObservableValue<D> observableValue = (ObservableValue<D>) getObservableValue(mGroup.getDevices().get(0));
        // The group must be non-empty, since the lookup just before this calls get(0).
        if (observableValue.captureValue().hasValue()) {
            onMomentAction();
        } else {
            for (final T dev : mGroup.getDevices()) {
                if (dev.getState() != BluetoothLeDevice.STATE_DISCONNECTED) {
                    observableValue = (ObservableValue<D>) getObservableValue(dev);
                    getEventHelper().registerOnValueChangedListener(mGroup, observableValue, new ObservableValue.OnValueChangedListener<D>() {
                        @Override
                        public void onValueChanged(ObservableValue.CapturedValue<D> settings) {
                            if (!wasChanged && settings.hasValue()) {
                                wasChanged = true;
                                SimpleGroupAction.this.onMomentAction();
                            }
                        }
                    });
                }
            }
        }
        return true;
    }

    protected abstract ObservableValue<D> getObservableValue(T device);

    protected abstract void action();

    protected abstract EventControl getEventHelper();

    protected abstract Handler getHandler();

    protected void onMomentAction() {
        action();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (T dev : mGroup.getDevices()) {
                    dev.disconnect();
                }

                getEventHelper().unregisterAllEvents(mGroup);

                ((OnRegisterActionListener) mContext).unRegisterAction();
            }
        }, 3000);
    }

}
