/*
 * Runs Bluetooth LE scanning for any number of listeners: the adapter scan starts when the first
 * listener registers and stops when the last one leaves. Each adapter callback goes through the
 * current Scanner strategy. ActiveScan forwards the device to the listeners and caches the latest
 * record per address, while NoScanner drops it. Listeners that join a running or paused scan get
 * the cached records replayed. stopScanning pauses the scan and polls every TIME_WITHOUT_SCAN
 * milliseconds on the Handler until startScanning clears the pause flag, then restarts the scan if
 * listeners remain.
 */
package com.lorriro.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.zalbeno.diagnostics.Log;

public class BluetoothLeSmartDeviceScan implements SmartDeviceScan, BluetoothAdapter.LeScanCallback {

    private static final String TAG = "DeviceScan";
    /**
     * BluetoothAdapter used for LE scanning.
     */
    private BluetoothAdapter mAdapter;
    /**
     * Value that responds if it is running scanning or not.
     */
    private boolean mIsScanning;
    /**
     * Last scan record of each scanned device, keyed by its address.
     */
    Map<String, ScanRecord> mSerchResolut = new HashMap<String, ScanRecord>();
    /**
     * Polling period in milliseconds between checks of the pause flag after stopScanning; 10000
     * means a re-check every ten seconds.
     */
    int TIME_WITHOUT_SCAN = 10000;
    /**
     * Also the lock for every synchronized block here, guarding both the listener list and the
     * cached records.
     */
    List<ScanListener> mScanListenerList = new ArrayList<ScanListener>();
    private Scanner mScanner = new NoScanner();
    /**
     * True between stopScanning and startScanning; while set, new listeners do not start a scan
     * and the pause runnable keeps re-posting itself.
     */
    private boolean mWaitingForResume;
    private RunnablePauseScanning mRunnablePauseScanning = new RunnablePauseScanning();
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and the pause runnable runs there.
     */
    private final Handler mHandler = new Handler();

    public BluetoothLeSmartDeviceScan(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean registerToScan(ScanListener scanListener) {
        synchronized (mScanListenerList) {
            // A listener already in the list is not added twice; the caller just gets the current
            // scan state.
            if (mScanListenerList.contains(scanListener)) {
                return mIsScanning;
            }
            mScanListenerList.add(scanListener);
            Log.d(TAG, "Registered: class[" + scanListener.getClass().getSimpleName() + "]" + ". List size" + mScanListenerList.size());
            // Only the first listener starts the adapter scan, and not during a pause; later
            // listeners join the running or paused scan and receive the devices already cached.
            if (mScanListenerList.size() == 1 && !mIsScanning && !mWaitingForResume) {
                startBLeScanning();
            } else if (mIsScanning || mWaitingForResume) {
                sendPastRecord(scanListener);
            }
            return mIsScanning;
        }
    }

    private void sendPastRecord(ScanListener scanListener) {
        synchronized (mScanListenerList) {
            for (Map.Entry<String, ScanRecord> scanRecordEntry : mSerchResolut.entrySet()) {
                ScanRecord record = scanRecordEntry.getValue();
                scanListener.onLeScan(record.bluetoothDevice, record.rssi, record.bytes);
            }
        }
    }


    @Override
    public void unregisterForScan(ScanListener scanListener) {
        synchronized (mScanListenerList) {
            if (!mScanListenerList.contains(scanListener)) {
                return;
            }
            mScanListenerList.remove(scanListener);
            Log.d(TAG, "Unregistered: class[" + scanListener.getClass().getSimpleName() + "]" + ". List size" + mScanListenerList.size());
            if (mScanListenerList.size() == 0 && mIsScanning) {
                stopBLeScanning();
            }
        }
    }

    @Override
    public void stopScanning() {
        // Set before stopping so that the immediate run of the pause runnable below schedules
        // itself instead of restarting the scan.
        mWaitingForResume = true;
        if (mIsScanning) {
            stopBLeScanning();
        }
        // Drops any pending poll before running one now, so one delayed poll is queued per stop;
        // the immediate run posts the next one TIME_WITHOUT_SCAN ms later.
        mHandler.removeCallbacks(mRunnablePauseScanning);
        mRunnablePauseScanning.run();
    }

    @Override
    public void startScanning() {
        synchronized (mScanListenerList) {
            // Only clears the flag; the scan restarts at the next poll, up to TIME_WITHOUT_SCAN ms
            // later, if listeners remain and no scan is running.
            mWaitingForResume = false;
        }
    }

    /**
     * Start searching devices
     *
     * @return isScanning - true or false whether the search is ongoing or not,
     */
    private boolean startBLeScanning() {
        // The strategy is switched before starting, so callbacks arriving as soon as the adapter
        // starts are forwarded; mIsScanning takes the adapter's result, false if the scan did not
        // start.
        mScanner = new ActiveScan();
        mIsScanning = mAdapter.startLeScan(this);
        Log.d(TAG, "startScan");
        return mIsScanning;
    }

    /**
     * Stop searching devices
     */
    private void stopBLeScanning() {
        mIsScanning = false;
        // NoScanner drops callbacks still delivered after the stop; replacing the map discards the
        // cached records, so later replays start empty.
        mScanner = new NoScanner();
        mSerchResolut = new HashMap<String, ScanRecord>();
        Log.d(TAG, "stopBLeScanning");
        mAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        mScanner.onLeScan(bluetoothDevice, rssi, bytes);
    }

    //region Inner classes

    /**
     * Class that keep redundant data of device.
     */
    class ScanRecord {
        BluetoothDevice bluetoothDevice;
        int rssi;
        byte[] bytes;

        public ScanRecord(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            this.bluetoothDevice = bluetoothDevice;
            this.rssi = rssi;
            this.bytes = bytes;
        }
    }

    /**
     * Strategy the adapter callback is delegated to, swapped between ActiveScan and NoScanner as
     * scanning starts and stops.
     */
    interface Scanner {
        void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes);
    }

    class NoScanner implements Scanner {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            // do nothing
        }
    }

    class RunnablePauseScanning implements Runnable {
        @Override
        public void run() {
            // While paused, it re-posts itself; once the flag is cleared, it restarts the scan
            // only if the scan is off and a listener is registered, and otherwise polling ends.
            if (mWaitingForResume) {
                mHandler.postDelayed(mRunnablePauseScanning, TIME_WITHOUT_SCAN);
            } else if (!mIsScanning && mScanListenerList.size() > 0 && !mWaitingForResume) {
                Log.d(TAG, "startScanning");
                startBLeScanning();
            }
        }
    }

    class ActiveScan implements Scanner {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            synchronized (mScanListenerList) {
                if (bluetoothDevice != null) {
                    // Iterates over a copy, so a listener may register or unregister from inside
                    // its callback without disturbing the loop; the lock is reentrant on the same
                    // thread.
                    for (ScanListener scanListener : new ArrayList<ScanListener>(mScanListenerList)) {
                        scanListener.onLeScan(bluetoothDevice, rssi, bytes);
                    }
                    // Keeps only the latest record per address, replacing the earlier one; a
                    // callback with a null device is ignored entirely.
                    mSerchResolut.put(bluetoothDevice.getAddress(), new ScanRecord(bluetoothDevice, rssi, bytes));
                }
            }
        }
    }

}
