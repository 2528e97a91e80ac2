/*
 * Scans for Bluetooth LE devices for 20 seconds, lists the supported ones, and hands a tapped or
 * pre-registered device to the hosting activity. Scan callbacks test each advertisement against
 * the supported device types in a fixed order. They skip addresses already handled this round or
 * already known to the app, and post new entries to the list adapter through a Handler.
 * startDiscovery clears the list, registers the scan listener and schedules a one-shot timer that
 * posts stopDiscovery back through the Handler. The "search again" footer button restarts the
 * scan. onResume starts a round, and onPause stops it and cancels the timer.
 */
package com.lorriro.smartpad.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.devices.smartsensor.SmartDoor;
import com.lorriro.smartpad.devices.smartsensor.SmartMotion;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.scan.SmartDeviceScan;
import com.lorriro.smartpad.ui.DeviceIconHelper;
import com.lorriro.smartpad.ui.SmartDeviceBasedAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class DiscoverFragment extends Fragment
        implements OnReStartDiscoverListener, OnRegisterAutoSelectDeviceListener {

    /**
     * Implemented by the hosting activity, which onAttach picks up as the receiver of selections.
     */
    public static interface OnDeviceSelectedListener {

        public void onDeviceSelected(DiscoveredDevice aDevice);
    }

    /**
     * A scanned device plus the type and discovery result worked out from its advertisement. The
     * RSSI and raw scan record are set after construction.
     */
    public static class DiscoveredDevice {

        private final BluetoothDevice mDevice;

        private final SmartDeviceType mType;

        private final DiscoveryResult mDiscoveryResult;

        private int mRSSI;

        private byte[] mScanRecord;

        public void setRSSI(final int aRSSI) {
            mRSSI = aRSSI;
        }

        /**
         * Check rejects a null device, type or result, so the getters for these three never return
         * null.
         */
        public DiscoveredDevice(final BluetoothDevice aDevice, final SmartDeviceType aType,
                                final DiscoveryResult aDiscoveryResult) {
            Check.Argument.isNotNull(aDevice, "device");
            Check.Argument.isNotNull(aType, "type");
            Check.Argument.isNotNull(aDiscoveryResult, "discoveryResult");

            mDevice = aDevice;
            mType = aType;
            mDiscoveryResult = aDiscoveryResult;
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

        public void setScanRecord(final byte[] aScanRecord) {
            mScanRecord = aScanRecord;
        }

        public byte[] getScanRecord() {
            return mScanRecord;
        }

        public int getRSSI() {
            return mRSSI;
        }
    }

    /**
     * Holds at most one entry per Bluetooth address, kept in discovery order.
     */
    private class DiscoveredDeviceAdapter extends SmartDeviceBasedAdapter {
        private final List<DiscoveredDevice> mDevices = new ArrayList<>();

        public DiscoveredDeviceAdapter(final LayoutInflater anInflater) {
            super(anInflater);
        }

        public void clear() {
            Log.d(TAG, "clear");
            mDevices.clear();
            this.notifyDataSetChanged();
        }

        /**
         * A second advertisement from a listed address is ignored, so repeated scan hits don't
         * grow the list. A null device throws.
         */
        public void addDevice(final DiscoveredDevice aDevice) {
            if (aDevice == null) {
                throw new IllegalArgumentException("device is missing.");
            }
            for (final DiscoveredDevice device : mDevices) {
                if (device.getDevice().getAddress().equals(aDevice.getDevice().getAddress())) {
                    return;
                }
            }

            mDevices.add(aDevice);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(final int aPosition) {
            return mDevices.get(aPosition);
        }

        @Override
        public SmartDeviceType getDeviceType(final int aPosition) {
            return mDevices.get(aPosition).getType();
        }

        @Override
        public int getDeviceTypeViewId(final SmartDeviceType aDeviceType) {
            // Each type gets its own row layout. Any type without a case here throws, so a new
            // SmartDeviceType needs a layout before it can be listed.
            switch (aDeviceType) {
                case SMART_LITE:
                    return R.layout.discovered_smart_lite;
                case SMART_PLUG:
                    return R.layout.discovered_smart_plug;
                case SMART_CLIM:
                    return R.layout.discovered_smart_clim;
                case SMART_FOB:
                    return R.layout.discovered_smart_fob;
                case SMART_MOTION:
                    return R.layout.discovered_smart_motion;
                case SMART_DOOR:
                    return R.layout.discovered_smart_door;
                case SMART_WAT:
                    return R.layout.discovered_smart_wat;

                default:
                    throw new UnsupportedOperationException(String.format(
                            "Unsupported device type %s.", aDeviceType.toString()));
            }
        }

        /**
         * The row shows the name and address on two lines. The click listener is set on every
         * bind, so a reused row view selects its current device.
         */
        @Override
        public void setupView(final int aPosition, final View aView) {
            final DiscoveredDevice discoveredDevice = mDevices.get(aPosition);

            final TextView textView = (TextView) aView.findViewById(R.id.discovered_device_info);
            textView.setText(String.format("%s\n%s", discoveredDevice.getDevice().getName(),
                    discoveredDevice.getDevice().getAddress()));

            DeviceIconHelper.showDeviceIcon(
                    discoveredDevice.getType(), discoveredDevice.getDevice().getAddress(),
                    (ImageView) aView.findViewById(R.id.discovered_device_icon));

            aView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View aV) {
                    try {
                        // The listener is null after onDetach, so taps then do nothing. Failures
                        // are shown through MessagePresenter.
                        if (mDeviceSelectedListener != null) {
                            mDeviceSelectedListener.onDeviceSelected(discoveredDevice);
                        }
                    } catch (final Exception anException) {
                        MessagePresenter.getInstance().showException(anException);
                    }
                }

            });
        }
    }

    /**
     * Adapter changes are posted through mHandler, so the list is only touched on the thread that
     * created the Handler.
     */
    private class LeScanCallbackHelper implements SmartDeviceScan.ScanListener {

        @Override
        public void onLeScan(final BluetoothDevice aDevice, final int aRSSI, final byte[] aScanRecord) {
            Log.d(TAG, String.format("onLeScan: %s [%s] rssi = %d", aDevice.getName(),
                    aDevice.getAddress(), aRSSI));
            try {
                // Each address is examined at most once per discovery round, and devices the app
                // already holds are never listed.
                if (mIgonredAdress.contains(aDevice.getAddress()) ||
                        SmartPadApp.getInstance().containsDevice(aDevice)) {
                    return;
                }

                SmartDeviceType deviceType = null;

                DiscoveryResult discoveryResult;

                // Detection of already known devices is disabled.
                if (false) {
                    Log.d(TAG, String.format("Already known device found: address %s, type %s.",
                            aDevice.getAddress(), deviceType));
                    discoveryResult = DiscoveryResult.PAIRING_MODE;
                } else if ((discoveryResult = SmartLite.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_LITE;
                } else if ((discoveryResult = SmartPlug.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_PLUG;
                } else if ((discoveryResult = SmartClim.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_CLIM;
                } else if ((discoveryResult = SmartMotion.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_MOTION;
                } else if ((discoveryResult = SmartDoor.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_DOOR;
                } else if ((discoveryResult = SmartWat.isSupportedBy(aScanRecord)) != null) {
                    deviceType = SmartDeviceType.SMART_WAT;
                }

                if (deviceType != null) {
                    final DiscoveredDevice smartDevice
                            = new DiscoveredDevice(aDevice, deviceType, discoveryResult);

                    smartDevice.setScanRecord(aScanRecord);
                    smartDevice.setRSSI(aRSSI);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.addDevice(smartDevice);
                        }
                    });

                    // The auto-select call runs directly on the callback's thread, before the
                    // posted adapter add has run.
                    if (isAutoSelect(aDevice)) {
                        mDeviceSelectedListener.onDeviceSelected(smartDevice);
                    }
                }

                // The address is marked as handled whether it matched or not, so unsupported
                // devices aren't parsed again until the next startDiscovery.
                if (!mIgonredAdress.contains(aDevice.getAddress())) {
                    mIgonredAdress.add(aDevice.getAddress());
                }
            } catch (final Exception anException) {
                MessagePresenter.getInstance().showException(anException);
            }
        }
    }

    private static final String TAG = Debug.getClassTag(DiscoverFragment.class);

    /**
     * Addresses already handled in the current round. startDiscovery clears them.
     */
    private final Set<String> mIgonredAdress = new HashSet<String>();

    private DiscoveredDeviceAdapter mAdapter;

    private OnDeviceSelectedListener mDeviceSelectedListener;

    private final LeScanCallbackHelper mLeScanCallback = new LeScanCallbackHelper();

    private final Handler mHandler = new Handler();

    /**
     * Its single thread only runs the 20-second scan timeout.
     */
    private final ScheduledThreadPoolExecutor mScheduler = new ScheduledThreadPoolExecutor(1);

    /**
     * The pending timeout. It is cancelled when a new round starts or when onPause stops the scan.
     */
    private ScheduledFuture<?> mSchedulerTask;

    private SmartDeviceScan mDeviceScan;

    private BluetoothDevice mAutoSelectDevice;

    private Button searchAgainButton;

    /**
     * Selections are delivered only if the activity implements OnDeviceSelectedListener. Otherwise
     * they are dropped.
     */
    @Override
    public void onAttach(final Activity aActivity) {
        super.onAttach(aActivity);
        if (aActivity instanceof OnDeviceSelectedListener) {
            mDeviceSelectedListener = (OnDeviceSelectedListener) aActivity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDeviceSelectedListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater anInflater, final ViewGroup aContainer,
                             final Bundle aSavedInstanceState) {
        Log.d(TAG, "onCreateView");
        try {
            // mAdapter and the search button are created here, and startDiscovery relies on both.
            // Fragment lifecycle runs onCreateView before onResume.
            final View view = anInflater.inflate(R.layout.discover_fragment, aContainer, false);
            mAdapter = new DiscoveredDeviceAdapter(anInflater);
            final ListView listView = (ListView) view.findViewById(R.id.discovered_devices);
            // The footer is added before setAdapter, because ListView before API 19 rejects
            // footers added after an adapter.
            addSearchButton(anInflater, listView);

            listView.setAdapter(mAdapter);

            return view;
        } catch (final Exception anException) {
            MessagePresenter.getInstance().showException(anException);
        }

        return null;
    }

    private void addSearchButton(final LayoutInflater anInflater, final ListView aListView) {
        final View v = anInflater.inflate(R.layout.styled_button, aListView, false);

        searchAgainButton = (Button) v.findViewById(R.id.styled_button);
        searchAgainButton.setText(R.string.search_again_button_text);
        searchAgainButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View aV) {
                startDiscovery();
            }

        });

        aListView.addFooterView(v);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        // The scanner is fetched from the app on every resume, before startDiscovery uses it.
        mDeviceScan = SmartPadApp.getInstance().getDeviceScan();
        super.onResume();
        try {
            startDiscovery();
        } catch (final Exception anException) {
            MessagePresenter.getInstance().showException(anException);
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        try {
            super.onPause();

            stopDiscovery(false, false);
        } catch (final Exception anException) {
            MessagePresenter.getInstance().showException(anException);
        }
    }

    /**
     * shutdownNow ends the timer thread and drops any pending timeout, so no stopDiscovery is
     * posted after destruction.
     */
    @Override
    public void onDestroy() {
        mScheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void restartDiscover() {
        startDiscovery();
    }

    @Override
    public void registerAutoSelectDevice(final BluetoothDevice aDevice) {
        mAutoSelectDevice = aDevice;
    }

    @Override
    public void unregisterAutoSelectDevice(final BluetoothDevice aDevice) {
        // The choice is cleared only if the addresses match, so unregistering some other device
        // keeps the current one.
        if (mAutoSelectDevice != null
                && mAutoSelectDevice.getAddress().equals(aDevice.getAddress())) {
            mAutoSelectDevice = null;
        }
    }

    /**
     * Each call starts a fresh round. Emptying the list and the handled addresses lets earlier
     * devices be reported again.
     */
    private void startDiscovery() {
        mAdapter.clear();
        mIgonredAdress.clear();

        searchAgainButton.setVisibility(View.GONE);
        mDeviceScan.registerToScan(mLeScanCallback);

        // cancel(false) doesn't interrupt a timeout that is already running. Replacing the field
        // keeps only the newest timeout tracked.
        if (mSchedulerTask != null) {
            mSchedulerTask.cancel(false);
        }
        // The timer fires on the scheduler thread, then posts stopDiscovery(true, false) so the
        // button and scan changes happen on the Handler's thread.
        mSchedulerTask = mScheduler.schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                stopDiscovery(true, false);
                            } catch (final Exception anException) {
                                MessagePresenter.getInstance().showException(anException);
                            }
                        }
                    });
                } catch (final Exception anException) {
                    MessagePresenter.getInstance().showException(anException);
                }
            }
        }, 20, TimeUnit.SECONDS);
    }

    /**
     * A timeout (true, false) shows the button and unregisters the scan, leaving the finished
     * timer alone. A pause (false, false) cancels the timer, keeps the button hidden and
     * unregisters. Passing aIgnoreScanStop only shows the button and leaves the listener
     * registered.
     */
    private void stopDiscovery(final boolean aTimeoutEvent, final boolean aIgnoreScanStop) {
        Log.d(TAG + "past", "Discovered device" + mAdapter.getCount());
        if (aTimeoutEvent || aIgnoreScanStop) {
            searchAgainButton.setVisibility(View.VISIBLE);
        } else {
            if (mSchedulerTask != null) {
                mSchedulerTask.cancel(false);
                mSchedulerTask = null;
            }
        }

        if (!aIgnoreScanStop) {
            mDeviceScan.unregisterForScan(mLeScanCallback);
        }
    }

    /**
     * Addresses are compared, so a different BluetoothDevice object for the same hardware still
     * matches.
     */
    private boolean isAutoSelect(final BluetoothDevice aDevice) {
        return mAutoSelectDevice != null
                && mAutoSelectDevice.getAddress().equals(aDevice.getAddress());
    }
}
