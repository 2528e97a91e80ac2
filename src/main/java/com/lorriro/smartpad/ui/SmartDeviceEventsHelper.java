/*
 * Tracks listener and notification registrations grouped by a caller-chosen key. One key's group
 * can be undone with unregisterAllEvents(key), or everything with unregisterAllEvents(). State and
 * value events are kept in two indexes: per key, the registered pairs, and per device or
 * observable, its list of listeners. Only the first registration on a source installs a forwarding
 * listener on it. That listener posts to mHandler and calls a snapshot of the current list. When a
 * source's last listener goes, its listener is set to null. All map access happens under
 * mSyncRoot.
 */
package com.lorriro.smartpad.ui;

import android.os.Handler;

import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ISupportNotifications;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.bluetoothle.ObservableValue.OnValueChangedListener;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartDeviceEventsHelper implements EventControl {
    private static final String TAG = Debug.getClassTag(SmartDeviceEventsHelper.class);
    private final String mName;
    /**
     * Guards every map below, and is also taken inside posted callbacks when reading listener
     * lists.
     */
    private final Object mSyncRoot = new Object();
    /**
     * A Handler built with no arguments binds to the constructing thread's Looper. Forwarded
     * callbacks therefore run on that thread, and the helper must be created on a thread that has
     * a Looper.
     */
    private final Handler mHandler = new Handler();

    /**
     * Key to the notification sources enabled under it, with one entry per registerNotification
     * call.
     */
    private final Map<Object, List<ISupportNotifications>> mRegisteredNotifications = new HashMap<>();

    /**
     * Key to the device and listener pairs added under it, which tells unregisterAllEvents(key)
     * what to remove and from which device.
     */
    private final Map<Object, List<DeviceWithListener>> mRegisteredOnStateChangedEvents = new HashMap<>();
    /**
     * Device to the listeners that get its forwarded state changes. An entry exists exactly while
     * a forwarding listener is installed on that device.
     */
    private final Map<SmartDevice, List<BluetoothLeDevice.OnStateChangeListener>> mStateListeners = new HashMap<>();

    /**
     * Key to the observable and listener pairs added under it, used the same way as the
     * state-event map.
     */
    private final Map<Object, List<ObservableWithListener<?>>> mRegisteredOnValueChangedEvents = new HashMap<>();
    /**
     * Observable to the listeners that get its forwarded value changes. An entry exists while a
     * forwarding listener is installed on that observable.
     */
    private final Map<ObservableValue<?>, List<OnValueChangedListener<?>>> mObservableListeners = new HashMap<>();


    public SmartDeviceEventsHelper(String name){
        if(name == null)
            throw new IllegalArgumentException("name is missing.");
        this.mName = name;
    }

    @Override
    public void unregisterAllEvents() {
        Log.d(TAG, String.format("[%s] unregisterAllEvents", this.mName));
        // All three kinds are cleared under one lock, so a posted callback never sees one index
        // cleared and another not.
        synchronized (this.mSyncRoot) {
            unregisterAllNotifications();
            unregisterAllOnStateChangedEvents();
            unregisterAllOnValueChangedEvents();
        }
    }

    @Override
    public void unregisterAllEvents(Object key) {
        if (key == null)
            throw new IllegalArgumentException("key is missing.");

        Log.d(TAG, String.format("[%s] unregisterAllEvents (%s)", this.mName, key.toString()));
        synchronized (this.mSyncRoot) {
            unregisterAllNotifications(key);
            unregisterAllOnStateChangedEvents(key);
            unregisterAllOnValueChangedEvents(key);
        }
    }

    @Override
    public void registerNotification(Object key, ISupportNotifications notificationSource) {
        if (key == null)
            throw new IllegalArgumentException("key is missing.");
        if (notificationSource == null)
            throw new IllegalArgumentException("notificationSource is missing.");

        Log.d(TAG, String.format("[%s] %s.registerNotification(%s)", this.mName, notificationSource.getName(), key.toString()));
        synchronized (this.mSyncRoot) {

            // The per-key list is created on first use of a key.
            List<ISupportNotifications> registeredNotifications = this.mRegisteredNotifications.get(key);

            if (registeredNotifications == null) {
                registeredNotifications = new ArrayList<>();
                this.mRegisteredNotifications.put(key, registeredNotifications);
            }

            registeredNotifications.add(notificationSource);
            // Notification is enabled on every call, even for a source already registered.
            // Unregistering then calls disableNotification once per recorded entry.
            notificationSource.enableNotification();
        }
    }

    @Override
    public void registerOnStateChangedListener(Object key, final SmartDevice device, BluetoothLeDevice.OnStateChangeListener listener) {
        if (key == null)
            throw new IllegalArgumentException("key is missing.");
        if (device == null)
            throw new IllegalArgumentException("device is missing.");
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        Log.d(TAG, String.format("[%s] %s.registerOnStateChangedListener(%s)", this.mName, device.getName(), key.toString()));
        synchronized (this.mSyncRoot) {

            List<DeviceWithListener> registeredEvents = this.mRegisteredOnStateChangedEvents.get(key);
            if (registeredEvents == null) {
                registeredEvents = new ArrayList<>();
                this.mRegisteredOnStateChangedEvents.put(key, registeredEvents);
            }

            // The pair is recorded per key so unregistering by key knows which listener to take
            // out of which device's list.
            registeredEvents.add(new DeviceWithListener(device, listener));

            List<BluetoothLeDevice.OnStateChangeListener> listeners = this.mStateListeners.get(device);

            // An existing list means the device already has a forwarding listener, so appending is
            // enough.
            if (listeners != null) {
                listeners.add(listener);
            } else {

                listeners = new ArrayList<>();
                this.mStateListeners.put(device, listeners);

                listeners.add(listener);

                // Installed only when the device had no list. Later listeners for the same device
                // share this one forwarder.
                device.setOnStateChangeListener(new BluetoothLeDevice.OnStateChangeListener() {
                    @Override
                    public void onStateChanged() {
                        try {
                            // The device may report from any thread. Posting moves delivery to the
                            // handler's thread, and the outer catch reports a failure to post.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        List<BluetoothLeDevice.OnStateChangeListener> listeners;

                                        // The list is copied under the lock and called outside it,
                                        // so a listener may register or unregister without
                                        // changing the list being iterated. A null list means the
                                        // device was unregistered after the post, and nothing is
                                        // delivered.
                                        synchronized (mSyncRoot) {
                                            listeners = mStateListeners.get(device);
                                            if (listeners == null)
                                                return;
                                            listeners = new ArrayList<>(listeners);
                                        }

                                        // An exception from one listener ends this round for the
                                        // rest and is reported through MessagePresenter.
                                        for (BluetoothLeDevice.OnStateChangeListener listener : listeners) {
                                            listener.onStateChanged();
                                        }
                                    } catch (Exception e) {
                                        MessagePresenter.getInstance().showException(String.format("%s - an error occured when notifying connection state change %s", mName, device.getName()), e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            MessagePresenter.getInstance().showException(String.format("%s - an error occured when notifying connection state change %s", mName, device.getName()), e);
                        }
                    }
                });
            }
        }
    }

    @Override
    public <T> void registerOnValueChangedListener(Object key, final ObservableValue<T> observable, OnValueChangedListener<T> listener) {
        if (key == null)
            throw new IllegalArgumentException("key is missing.");
        if (observable == null)
            throw new IllegalArgumentException("observable is missing.");
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        Log.d(TAG, String.format("[%s] %s.registerOnValueChangedListener(%s)", this.mName, observable.getName(), key.toString()));
        synchronized (this.mSyncRoot) {

            List<ObservableWithListener<?>> registeredEvents = this.mRegisteredOnValueChangedEvents.get(key);
            if (registeredEvents == null) {
                registeredEvents = new ArrayList<>();
                this.mRegisteredOnValueChangedEvents.put(key, registeredEvents);
            }
            // As with state events, the pair keeps the listener's type tied to its observable for
            // later removal.
            registeredEvents.add(new ObservableWithListener<>(observable, listener));

            List<OnValueChangedListener<?>> listeners = this.mObservableListeners.get(observable);

            if (listeners != null) {
                listeners.add(listener);
            } else {

                listeners = new ArrayList<>();
                this.mObservableListeners.put(observable, listeners);

                listeners.add(listener);

                // capturedValue is final and passed into the runnable, so every listener gets the
                // value as captured at change time.
                observable.setOnValueChangedListener(new OnValueChangedListener<T>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<T> capturedValue) {
                        try {
                            mHandler.post(new Runnable() {
                                @Override
                                @SuppressWarnings("unchecked")
                                public void run() {
                                    try {
                                        List<OnValueChangedListener<?>> listeners;

                                        synchronized (mSyncRoot) {
                                            listeners = mObservableListeners.get(observable);
                                            if (listeners == null)
                                                return;
                                            listeners = new ArrayList<>(listeners);
                                        }

                                        // all listeners of this observable were registered with its value type
                                        for (OnValueChangedListener<?> listener : listeners) {
                                            ((OnValueChangedListener<T>) listener).onValueChanged(capturedValue);
                                        }
                                    } catch (Exception e) {
                                        MessagePresenter.getInstance().showException(String.format("%s - an error occured when notifying value change %s", mName, capturedValue.getName()), e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            MessagePresenter.getInstance().showException(String.format("%s - an error occured when notifying value change %s", mName, capturedValue.getName()), e);
                        }
                    }
                });
            }
        }
    }


    /**
     * Disables every recorded source, including repeats, then drops all keys. The state and value
     * maps are left alone.
     */
    private void unregisterAllNotifications() {
        for (Map.Entry<Object, List<ISupportNotifications>> registeredNotifications : this.mRegisteredNotifications.entrySet()) {
            for (ISupportNotifications registeredNotification : registeredNotifications.getValue()) {
                registeredNotification.disableNotification();
            }
        }

        this.mRegisteredNotifications.clear();
    }

    private void unregisterAllOnStateChangedEvents() {
        // The keys of mStateListeners are exactly the devices with a forwarding listener
        // installed, so each one is detached.
        for (Map.Entry<SmartDevice, List<BluetoothLeDevice.OnStateChangeListener>> registeredDevices : this.mStateListeners.entrySet()) {
            registeredDevices.getKey().setOnStateChangeListener(null);
        }

        this.mRegisteredOnStateChangedEvents.clear();
        this.mStateListeners.clear();
    }

    private void unregisterAllOnValueChangedEvents() {
        for (Map.Entry<ObservableValue<?>, List<OnValueChangedListener<?>>> registeredObservable : this.mObservableListeners.entrySet()) {
            registeredObservable.getKey().setOnValueChangedListener(null);
        }

        this.mRegisteredOnValueChangedEvents.clear();
        this.mObservableListeners.clear();
    }

    /**
     * remove returns null for an unknown key, and then nothing happens.
     */
    private void unregisterAllNotifications(Object key) {
        List<ISupportNotifications> registeredNotifications = this.mRegisteredNotifications.remove(key);
        if (registeredNotifications != null) {
            for (ISupportNotifications registeredNotification : registeredNotifications) {
                registeredNotification.disableNotification();
            }
        }
    }

    /**
     * Example: key A adds L1 on device D and key B adds L2 on D, giving D:[L1,L2]. Unregistering A
     * leaves D:[L2] with its forwarder kept. Unregistering B empties the list, which removes D and
     * sets its listener to null.
     */
    private void unregisterAllOnStateChangedEvents(Object key) {
        List<DeviceWithListener> registeredEvents = this.mRegisteredOnStateChangedEvents.remove(key);
        if (registeredEvents != null) {
            // remove - one by one
            for (DeviceWithListener registeredEvent : registeredEvents) {
                List<BluetoothLeDevice.OnStateChangeListener> listeners = this.mStateListeners.get(registeredEvent.getDevice());

                // List removal drops one equal element per call, so a listener added twice is
                // matched by its two recorded pairs. A missing listener means the two indexes
                // disagree.
                if (!listeners.remove(registeredEvent.getListener()))
                    throw new IllegalStateException("Listener not registered for an observable.");

                // This listener was the device's last one.
                if (listeners.size() == 0) {
                    this.mStateListeners.remove(registeredEvent.getDevice());
                    registeredEvent.getDevice().setOnStateChangeListener(null);
                }
            }
        }
    }

    private void unregisterAllOnValueChangedEvents(Object key) {
        List<ObservableWithListener<?>> registeredEvents = this.mRegisteredOnValueChangedEvents.remove(key);
        if (registeredEvents != null) {
            // remove - one by one
            for (ObservableWithListener<?> registeredEvent : registeredEvents) {
                List<OnValueChangedListener<?>> listeners = this.mObservableListeners.get(registeredEvent.getObservable());

                if (!listeners.remove(registeredEvent.getListener()))
                    throw new IllegalStateException("Listener not registered for an observable.");

                // This listener was the observable's last one, so the observable entry is dropped
                // and its forwarder detached.
                if (listeners.size() == 0) {
                    this.mObservableListeners.remove(registeredEvent.getObservable());
                    registeredEvent.getObservable().setOnValueChangedListener(null);
                }
            }
        }
    }

    /**
     * One state registration: the device and the listener added to it under a key.
     */
    private class DeviceWithListener {
        private final SmartDevice mDevice;
        private final BluetoothLeDevice.OnStateChangeListener mListener;

        public DeviceWithListener(SmartDevice device, BluetoothLeDevice.OnStateChangeListener listener) {
            this.mDevice = device;
            this.mListener = listener;
        }

        public SmartDevice getDevice() {
            return mDevice;
        }

        public BluetoothLeDevice.OnStateChangeListener getListener() {
            return mListener;
        }
    }

    /**
     * One value registration. T ties the listener's type to the observable it was added to.
     */
    private class ObservableWithListener<T> {
        private final ObservableValue<T> mObservable;
        private final OnValueChangedListener<T> mListener;

        public ObservableWithListener(ObservableValue<T> observable, OnValueChangedListener<T> listener) {
            this.mObservable = observable;
            this.mListener = listener;
        }

        public ObservableValue<T> getObservable() {
            return this.mObservable;
        }

        public OnValueChangedListener<T> getListener() {
            return this.mListener;
        }
    }
}
