/*
 * Maps each advertising address to a configured device or group and turns its advertising data
 * into an AdvertisementStatus, which is pushed to one refresh listener. onStart resets the shared
 * AdvertisementsReaderState. onFound resolves and throttles each advertisement, parses it on a
 * thread pool and posts the result through a Handler. onFinish reports the items not seen since
 * the scan started.
 */
package com.lorriro.smartpad.advertiments.reader;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.lorriro.smartpad.advertiments.IAdvertisementCallBack;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.SmartDevice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class AdvertisementsReader implements IAdvertisementCallBack {
    /**
     * Two workers parse requests, so updates from consecutive advertisements may complete in
     * either order.
     */
    ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private static final String TAG = Debug.getClassTag(AdvertisementsReader.class);

    public interface IRefreshStatusListener {
        void onRefreshStatus(AdvertisementStatus item);
    }

    public interface IItemSource {
        List<SmartDeviceOrGroup<?>> getItems();
    }

    private class UpdateDeviceRequest implements Runnable {
        private final AdvertisementStatus mStatus;
        private final int mRSSI;
        private final byte[] mAdvertisingData;

        public UpdateDeviceRequest(AdvertisementStatus status, int rssi, byte[] advertisingData) {
            mStatus = status;
            mRSSI = rssi;
            mAdvertisingData = advertisingData;
        }

        @Override
        public void run() {
            updateDevice(mStatus, mRSSI, mAdvertisingData);
        }
    }

    private final AdvertisementsReaderState mAdvertisementsReaderState;

    /**
     * The no-argument constructor binds it to the looper of the thread that constructs the reader,
     * so every listener callback runs on that thread.
     */
    private Handler mHandler = new Handler();

    private IRefreshStatusListener mRefreshStatusListener;

    /**
     * Only the array itself is checked for null; the state queries each source on onStart and
     * refreshItems.
     */
    public AdvertisementsReader(IItemSource... source) {
        Check.Argument.isNotNull(source, "Itemsource");
        mAdvertisementsReaderState = new AdvertisementsReaderState(source);

    }


    @Override
    public void onStart() {
        mAdvertisementsReaderState.onStart();
    }

    public void refreshItems() {
        mAdvertisementsReaderState.refreshItems();
    }

    @Override
    public boolean onFound(BluetoothDevice device, int rssi, byte[] advertisingData) {

        String address = device.getAddress();
        // Advertisements without an address or data are dropped before any lookup, as are
        // addresses already rejected in this scan.
        if (address != null && advertisingData != null && !mAdvertisementsReaderState.isRemovedAddress(address)) {

            // The per-scan cache is tried first. On a miss, the status map is scanned for a device
            // with this address or a group containing it. An address that matches nothing is
            // ignored until onStart or refreshItems.
            SmartDeviceOrGroup bleDevice = mAdvertisementsReaderState.isFined(address);

            if (null == bleDevice) {
                bleDevice = mAdvertisementsReaderState.getBluetoothDevice(address);
                if (bleDevice == null) {
                    Log.d(TAG + "check", "Remove device" + address);
                    mAdvertisementsReaderState.addToIgnoredDevices(address);
                    return false;
                }

            }
            // Caching also marks the item as able, so later advertisements from this address skip
            // the scan.
            if (null == mAdvertisementsReaderState.isFined(address)) {
                mAdvertisementsReaderState.addToFindDevices(address, bleDevice);
            }

            AdvertisementStatus status = getDeviceStatus(bleDevice);
            // isUpdated is true while the stamp is younger than the status's minimum interval:
            // with an interval of 1000 ms, a stamp 400 ms old drops this advertisement. The stamp
            // is refreshed before the parse is queued, so advertisements arriving while it is
            // pending are throttled too.
            if (status != null && !isUpdated(status)) {
                Log.d(TAG + "check", "onFound-update" + status);
                updateStatus(status);
                addUpdateDeviceRequest(status, rssi, advertisingData, device.getName());
            } else if (status == null) {
                // Reached only when the item has no map entry; a new status is stored with the
                // current time and parsed like an existing one.
                status = addDevice(bleDevice);
                updateStatus(status);
                Log.d(TAG, "onFound-addDevice" + status);
                addUpdateDeviceRequest(status, rssi, advertisingData, device.getName());
            }

        }

        return false;
    }

    private void updateStatus(AdvertisementStatus status) {
        mAdvertisementsReaderState.updateStatus(status);
    }

    private boolean isUpdated(AdvertisementStatus status) {
        return mAdvertisementsReaderState.isUpdated(status);
    }

    private void updateDevice(AdvertisementStatus bluetoothStatus, int rssi, byte[] advertisingData) {

        AdvertisementsStateFactory.updateStatus(bluetoothStatus, rssi, advertisingData);
        Log.d(TAG, "updateDevice" + bluetoothStatus);

        // The statusHadBeenUpdate call inside this message is always evaluated, so it stamps the
        // item again after parsing; dropping this log line would drop that stamp.
        Log.d(TAG, "All device" + mAdvertisementsReaderState.statusHadBeenUpdate(bluetoothStatus) + " " + mRefreshStatusListener + " " + bluetoothStatus.getBluetoothDevice());
        postStatus(bluetoothStatus);

    }

    private void postStatus(final AdvertisementStatus bluetoothStatus) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so removing it before then skips
                // delivery.
                if (null != mRefreshStatusListener)
                    mRefreshStatusListener.onRefreshStatus(bluetoothStatus);
            }
        });
    }

    private AdvertisementStatus addDevice(SmartDeviceOrGroup device) {
        final AdvertisementStatus status = AdvertisementsStateFactory.createStatus(device);
        status.setBluetoothDevice(device);

        mAdvertisementsReaderState.addDevice(device, status);

        device.getDevice().onAdvertisingDataReceived();

        return status;
    }


    @Override
    public void onFinish() {
        final Map<SmartDeviceOrGroup<?>, AdvertisementStatus> undetectedDevices = mAdvertisementsReaderState.onFinish();

        Log.d(TAG, "AdvertingData onFinish- devices not detected:" + undetectedDevices.size() + " " + mRefreshStatusListener);

        sendRefreshUndetectedDevices(undetectedDevices);

    }

    private void sendRefreshUndetectedDevices(final Map<SmartDeviceOrGroup<?>, AdvertisementStatus> undetectedDevices) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a listener, the items are not marked unable either; with one, each item
                // is marked before its reset status is delivered.
                if (null != mRefreshStatusListener)
                    for (Map.Entry<SmartDeviceOrGroup<?>, AdvertisementStatus> status : undetectedDevices.entrySet()) {
                        status.getKey().setIsAble(false);
                        mRefreshStatusListener.onRefreshStatus(status.getValue());
                    }
            }
        });
    }

    private void addUpdateDeviceRequest(final AdvertisementStatus status, int rssi, byte[] advertisingData, String name) {
        // The name is set on the calling thread before the parse is queued.
        status.setName(name);
        mExecutor.execute(new UpdateDeviceRequest(status, rssi, advertisingData));
    }

    public AdvertisementStatus getDeviceStatus(SmartDeviceOrGroup device) {
        return mAdvertisementsReaderState.getDeviceStatus(device);
    }

    public void setOnRefreshStatusListener(IRefreshStatusListener refreshStatusListener) {
        mRefreshStatusListener = refreshStatusListener;
    }

    public void removeOnRefreshStatusListener() {
        mRefreshStatusListener = null;
    }

    /**
     * Only single-device entries are matched, by address. The stored status is re-posted without
     * new parsing; groups and unknown devices produce no callback.
     */
    public void refreshDeviceStatus(SmartDevice device) {
        AdvertisementStatus deviceStatus = mAdvertisementsReaderState.getDeviceStatus(device);
        if (null != deviceStatus)
            postStatus(deviceStatus);
    }

}
