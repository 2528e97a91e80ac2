/*
 * Scans for Bluetooth LE advertisers while the fragment is resumed and lists the recognised smart
 * devices on a Wear list. startDiscovery empties the list, reloads the saved address-to-type map
 * and starts a scan. A one-thread scheduler then fires five seconds later and posts the stop back
 * through the Handler. Scan callbacks classify each advertiser and post additions to the adapter
 * through the same Handler. When a scan times out or fails to start, a refresh row is added at the
 * end of the list: tapping it scans again, and tapping a device passes it to the hosting
 * activity's listener.
 */
package com.lorriro.smartpad.wear.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.wear.item.DiscoverDeviceItem;
import com.lorriro.smartpad.wear.item.ItemViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class DiscoverWearFragment extends Fragment {

    // == CONSTANTS ==
    private static final String TAG = Debug.getClassTag(DiscoverWearFragment.class);

    // == VARIABLES ==
    private final Map<String, SmartDeviceType> mKnownDevices = new HashMap<>();
    private final LeScanCallbackHelper mLeScanCallback = new LeScanCallbackHelper();
    /**
     * Bound to the looper of the thread that constructs the fragment; timer callbacks and scan
     * callbacks post through it so adapter changes happen on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * A single worker thread used only for the five-second stop timer; onDestroy shuts it down.
     */
    private final ScheduledThreadPoolExecutor mScheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * The pending timeout, kept so an early stop can cancel it; only the early-stop path sets it
     * back to null.
     */
    private ScheduledFuture<?> mSchedulerTask;
    private DiscoveredDeviceAdapter mAdapter;
    /**
     * Stays null if the activity does not implement the interface, and is cleared again in
     * onDetach.
     */
    private OnDeviceSelectedListener mDeviceSelectedListener;

    // == INITIALIZATION ==

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDeviceSelectedListener) {
            mDeviceSelectedListener = (OnDeviceSelectedListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also discards a stop task that is still waiting, so no timeout fires after
        // the fragment is gone.
        mScheduler.shutdownNow();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDeviceSelectedListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View view = null;
        try {
            view = inflater.inflate(R.layout.discover_fragment, container, false);
            mAdapter = new DiscoveredDeviceAdapter(getActivity());
            WearableListView listView = (WearableListView) view.findViewById(R.id.discovered_devices);
            listView.setAdapter(mAdapter);
            listView.setClickListener(new WearableListView.ClickListener() {
                @Override
                public void onClick(WearableListView.ViewHolder viewHolder) {
                    // Device rows hold positions 0 to size-1, so the holder position indexes
                    // mDevices directly; the only other row type is the trailing refresh row.
                    if (viewHolder.getItemViewType() == DiscoveredDeviceAdapter.TYPE_DEVICE) {
                        mDeviceSelectedListener.onDeviceSelected(mAdapter.mDevices.get(viewHolder.getPosition()));
                    } else if (viewHolder.getItemViewType() == DiscoveredDeviceAdapter.TYPE_REFRESH_BUTTON) {
                        // The refresh row exists only after a scan has ended, and startDiscovery
                        // hides it again.
                        startDiscovery();
                    }
                }

                @Override
                public void onTopEmptyRegionClick() {
                }
            });
        } catch (Exception e) {
            // On failure the error is shown and null is returned as the fragment's view.
            MessagePresenter.getInstance().showException(e);
        }
        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        try {
            // Each resume starts a new scan, and onPause stops it.
            startDiscovery();
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();
            // (false, false) is the early-stop path: it cancels the pending timeout and stops the
            // scan without showing the refresh row.
            stopDiscovery(false, false);
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    /**
     * Only sets the flag that getItemCount reads, so the caller must notify the adapter; mAdapter
     * exists only after onCreateView.
     */
    public void setSearchAgainAble(boolean b) {
        mAdapter.mSearchAgainAble = b;
    }

    private void startDiscovery() {
        setSearchAgainAble(false);
        // The notify follows the flag change, so the refresh row drops out of the count before
        // clear() reports the removed device rows.
        mAdapter.notifyDataSetChanged();
        mAdapter.clear();

        mKnownDevices.clear();
        // The callback reads this snapshot from the scan thread, so devices saved after this point
        // are not seen until the next scan.
        mKnownDevices.putAll(SmartSettingsProvider.getSmartPadSettings().getKnownDevices());

        // startLeScan returns false if the scan could not start; stopDiscovery(false, true) then
        // shows the refresh row but skips stopLeScan, because no scan is running.
        if (SmartPadApp.getInstance().getBluetoothAdapter().startLeScan(mLeScanCallback) == false) {
            MessagePresenter.getInstance().showInformation(getString(R.string.discover_failed));
            //failed
            stopDiscovery(false, true);
        } else {
            //set time to stop scan
            mSchedulerTask = mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timer thread must not touch the adapter, so the stop is posted to
                        // the Handler's thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The timeout path shows the refresh row and stops the scan;
                                    // it leaves mSchedulerTask set.
                                    stopDiscovery(true, false);
                                } catch (Exception e) {
                                    MessagePresenter.getInstance().showException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        MessagePresenter.getInstance().showException(e);
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Three cases are used: (false, false) on pause cancels the timer and stops the scan; (true,
     * false) on timeout shows the refresh row and stops the scan; (false, true) on a failed start
     * shows the refresh row only.
     */
    private void stopDiscovery(boolean bad_scan, boolean bad_Start) {

        if (bad_scan || bad_Start) {
            setSearchAgainAble(true);
            mAdapter.notifyDataSetChanged();
        } else {
            // stopped before the timeout, cancel the pending stop
            if (mSchedulerTask != null) {
                // cancel(false) prevents the timer from running if it has not started yet, without
                // interrupting it if it is already running.
                mSchedulerTask.cancel(false);
                mSchedulerTask = null;
            }
        }
        if (!bad_Start) {
            SmartPadApp.getInstance().getBluetoothAdapter().stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Implemented by the host activity, which receives the device row that was tapped.
     */
    public interface OnDeviceSelectedListener {

        void onDeviceSelected(DiscoveredDevice device);
    }

    /**
     * Bundles the scanned BluetoothDevice with the type and DiscoveryResult that recognised it;
     * the constructor rejects any null argument. The scan callback writes the scan record and RSSI
     * directly after construction; until then they are null and 0.
     */
    public static class DiscoveredDevice {
        // == VARIABLES ==
        private final BluetoothDevice mDevice;
        private final SmartDeviceType mType;
        private final DiscoveryResult mDiscoveryResult;

        private byte[] mScanRecord;
        private int mRSSI;

        // == INITIALIZATION ==
        public DiscoveredDevice(final BluetoothDevice device, final SmartDeviceType type, final DiscoveryResult discoveryResult) {
            Check.Argument.isNotNull(device, "device");
            Check.Argument.isNotNull(type, "type");
            Check.Argument.isNotNull(discoveryResult, "discoveryResult");

            mDevice = device;
            mType = type;
            mDiscoveryResult = discoveryResult;
        }

        public BluetoothDevice getDevice() {
            return mDevice;
        }

        public SmartDeviceType getType() {
            return mType;
        }

        public DiscoveryResult getDiscoveryResult() {
            return mDiscoveryResult;
        }

        public byte[] getScanRecord() {
            return mScanRecord;
        }

        public int getRSSI() {
            return mRSSI;
        }
    }

    /**
     * Rows are the discovered devices in arrival order, followed by one refresh row only while
     * mSearchAgainAble is true.
     */
    private class DiscoveredDeviceAdapter extends WearableListView.Adapter {

        // == CONSTANTS ==
        protected static final int TYPE_DEVICE = 0;
        protected static final int TYPE_REFRESH_BUTTON = 1;

        // == VARIABLES ==
        private final Context mContext;
        private final LayoutInflater mInflater;
        /**
         * Public so the enclosing fragment can switch the refresh row on and off.
         */
        public boolean mSearchAgainAble;
        private final List<DiscoveredDevice> mDevices;

        // == INITIALIZATION ==
        public DiscoveredDeviceAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mDevices = new ArrayList<DiscoveredDevice>();

        }

        public void clear() {
            Log.d(TAG, "clear");
            int size = mDevices.size();
            mDevices.clear();
            // The size is read before clearing so the notification covers the removed rows; with 3
            // devices it reports positions 0 to 2 as removed.
            notifyItemRangeRemoved(0, size);
        }

        public void addDevice(DiscoveredDevice device) {
            if (device == null) {
                throw new IllegalArgumentException("device is missing.");
            }

            // Deduplicates by MAC address, so a device that advertises again keeps its first
            // entry, including the first scan record and RSSI.
            for (DiscoveredDevice discoveredDevice : mDevices) {
                if (discoveredDevice.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                    return;
                }
            }
            mDevices.add(device);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Any position at or past the device count is the refresh row; with 2 devices and the
            // row shown, the count is 3 and position 2 is the refresh row.
            if (position < mDevices.size()) {
                return TYPE_DEVICE;
            } else {
                return TYPE_REFRESH_BUTTON;
            }
        }

        // == IMPLEMENTATION OF ADAPTER ==
        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(mInflater.inflate(
                    (viewType == TYPE_DEVICE) ? R.layout.item_device_discover : R.layout.item_refresh_discover,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            // The refresh row has nothing to bind.
            if (position < mDevices.size()) {
                Log.i(TAG, "onBindViewHolder" + position);
                ((DiscoverDeviceItem) (holder.itemView)).setDevice(mDevices.get(position));
            }
        }

        @Override
        public int getItemCount() {
            // Adds one for the refresh row only while it is enabled.
            return mSearchAgainAble ? mDevices.size() + 1 : mDevices.size();
        }
    }
    // == IMPLEMENTATION OF ALS LE BLUETOOTH HERE ==

    private class LeScanCallbackHelper implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Called on the thread the Bluetooth stack delivers callbacks on, so this method
            // changes no UI directly.
            Log.d(DiscoverWearFragment.TAG, String.format("onLeScan: %s [%s] rssi = %d", device.getName(), device.getAddress(), rssi));

            try {
                // Devices the app already holds are ignored completely.
                if (SmartPadApp.getInstance().containsDevice(device)) { //known and added device
                    return;
                }

                DiscoveryResult discoveryResult = null;
                // A saved address wins and is reported as PAIRING_MODE. Otherwise the parsers are
                // tried in order SmartLite, SmartPlug, SmartClim, and the first non-null result
                // sets the type; if none matches, type stays null and the device is dropped.
                SmartDeviceType type = mKnownDevices.get(device.getAddress());
                if (type != null) {
                    Log.d(TAG, String.format("Already known device found: address %s, type %s.", device.getAddress(),
                            type));
                    discoveryResult = DiscoveryResult.PAIRING_MODE;
                } else {
                    discoveryResult = SmartLite.isSupportedBy(scanRecord);
                    if (discoveryResult != null) {
                        type = SmartDeviceType.SMART_LITE;
                    } else {
                        discoveryResult = SmartPlug.isSupportedBy(scanRecord);
                        if (discoveryResult != null) {
                            type = SmartDeviceType.SMART_PLUG;
                        } else {
                            discoveryResult = SmartClim.isSupportedBy(scanRecord);
                            if (discoveryResult != null) {
                                type = SmartDeviceType.SMART_CLIM;
                            }
                        }
                    }
                }

                if (type != null) { //adds device
                    final DiscoveredDevice smartDevice = new DiscoveredDevice(device, type, discoveryResult);
                    // These private fields are written here because only the scan callback has the
                    // raw advertisement and RSSI.
                    smartDevice.mScanRecord = scanRecord;
                    smartDevice.mRSSI = rssi;
                    mHandler.post(new Runnable() { //onLeScan is not supposed to modify the UI
                        @Override
                        public void run() {
                            // Repeated callbacks for one device post repeated additions, and
                            // addDevice drops them by address.
                            mAdapter.addDevice(smartDevice);
                        }
                    });
                }
            } catch (Exception e) {
                // Any error in classification is shown to the user instead of being passed back to
                // the Bluetooth stack.
                MessagePresenter.getInstance().showException(e);
            }
        }

    }
}
