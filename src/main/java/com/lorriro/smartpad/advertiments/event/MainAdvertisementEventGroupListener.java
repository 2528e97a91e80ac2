package com.lorriro.smartpad.advertiments.event;

import android.util.Log;
import android.view.View;

import com.lorriro.smartpad.advertiments.reader.AdvertisementsReader;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.diagnostics.Debug;

/**
 * Receives status refreshes from the {@link AdvertisementsReader} and keeps one
 * {@link AdvertisementEventGroupListener} per registered key.
 */
public class MainAdvertisementEventGroupListener extends AdvertisementEventGroupListener {

    private final static String TAG = Debug.getClassTag(MainAdvertisementEventGroupListener.class);

    protected final Map<Object, IAdvertisementEventListener> mAdvertisementEventView = new HashMap<Object, IAdvertisementEventListener>();

    @Override
    public void setAdvertisementsReader(AdvertisementsReader advertisementsReader) {
        super.setAdvertisementsReader(advertisementsReader);
        // Needs a non-null reader. Makes this object the reader's only refresh listener, replacing
        // any earlier one.
        mAdvertisementsReader.setOnRefreshStatusListener(this);

    }

    public void unregisterAllEvents(View view) {
        synchronized (mAdvertisementEventView) {
            Log.i(TAG, "registerGroupEventListener-unregisterAllEvents" + view);
            // A key with no child yields null, and removing null from the listener map then has no
            // effect.
            IAdvertisementEventListener listener = mAdvertisementEventView.remove(view);
            mAdvertisementEventListeners.remove(listener);
            Log.i(TAG, "registerGroupEventListener-removeAll " + mAdvertisementEventView.size() + " " + mAdvertisementEventListeners.size());
        }
    }

    @Override
    public void unregisterAllEvents() {
        super.unregisterAllEvents();
        synchronized (mAdvertisementEventView) {
            mAdvertisementEventView.clear();
            // Detaches from the reader too, so a reader must have been set first.
            mAdvertisementsReader.removeOnRefreshStatusListener();

        }
    }

    /**
     * Registers a new listener for the device under the given key.
     *
     * @param key         View
     * @param smartDevice The device which will be refreshed in every advertisements
     * @return It returns AdvertisementEventGroupListener which is used to refresh device by advertised data {@link AdvertisementEventGroupListener#refreshDevice(SmartDevice)}
     */
    public AdvertisementEventGroupListener registerGroupEventListener(Object key, SmartDevice smartDevice) {
        // Every call creates and registers a new child. If the key is already present, the earlier
        // child is unregistered and the key points at this new one.
        AdvertisementEventGroupListener listener = new AdvertisementEventGroupListener();
        registerAdvertisementEventListener(smartDevice, listener);
        // The child only uses the reader for refreshDevice. It is not the reader's refresh
        // listener and receives statuses through this object.
        listener.setAdvertisementsReader(mAdvertisementsReader);
        synchronized (mAdvertisementEventView) {
            IAdvertisementEventListener previous = mAdvertisementEventView.put(key, listener);
            if (previous != null) {
                mAdvertisementEventListeners.remove(previous);
            }
            Log.i(TAG, "registerGroupEventListener-add" + mAdvertisementEventView.size() + " " + mAdvertisementEventListeners.size());
            return listener;
        }

    }
}
