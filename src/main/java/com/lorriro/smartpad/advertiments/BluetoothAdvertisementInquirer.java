/*
 * Runs Bluetooth LE discovery in repeating cycles. startInquirer registers with the shared
 * SmartDeviceScan, and scan results reach the callback only while mDiscovering is set. A
 * Handler-posted ScanRunnable alternates a 15000 scan phase with an equally long pause, calling
 * onStart and onFinish at the phase edges. The cycle continues until removeInquirer stops the scan
 * and drops the pending runnable.
 */
package com.lorriro.smartpad.advertiments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.lorriro.smartpad.scan.SmartDeviceScan;

import pl.zalbeno.diagnostics.Log;

public class BluetoothAdvertisementInquirer implements IAdvertisementInquirer, SmartDeviceScan.ScanListener {

    private static final String TAG = "BluetoothAdvertisementInquirer";
    private final SmartDeviceScan mSmartDeviceScan;
    protected Context mContext;
    protected Handler mHandler;
    protected IAdvertisementCallBack mCallback;
    protected boolean mDiscovering;
    protected ScanRunnable mScanRunnable = new ScanRunnable();
    protected BluetoothAdapter mBluetoothAdapter;

    public BluetoothAdvertisementInquirer(Context context, SmartDeviceScan smartDeviceScan) {
        // The no-argument Handler binds to the Looper of the constructing thread, so ScanRunnable
        // runs on that thread, and that thread must have a Looper.
        mHandler = new Handler();
        mContext = context;
        mSmartDeviceScan = smartDeviceScan;
    }

    private void enableBluetooth() {
        // Only the first call fetches the adapter and asks to enable it; later calls skip the
        // whole block, even if Bluetooth was switched off in between.
        if(mBluetoothAdapter==null) {
            final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            boolean enabled = mBluetoothAdapter.isEnabled();
            if (!enabled) {
                mBluetoothAdapter.enable();
            }
        }
    }

    private static final int TIME_WITH_SCAN = 15000;
    /**
     * The pause equals the scan length, so one full cycle is 15000 scanning followed by 15000
     * idle.
     */
    private static final int TIME_WIHOUT_SCAN = TIME_WITH_SCAN;

    @Override
    public void startInquirer(IAdvertisementCallBack callBack) {
        mCallback = callBack;
        startInquire();
    }

    @Override
    public void cancelInquirer() {
        if (mDiscovering) {
            cleanCancelData();
        }
    }

    @Override
    public void removeInquirer() {
        stopScan();
        mHandler.removeCallbacks(mScanRunnable);
    }

    protected void cleanCancelData() {
        stopScan();
        mHandler.removeCallbacks(mScanRunnable);
        // Even after a cancel, ScanRunnable is rescheduled; it then finds mDiscovering false and
        // restarts discovery once the pause ends.
        mHandler.postDelayed(mScanRunnable, TIME_WIHOUT_SCAN);
    }

    private void stopScan() {
        Log.d(TAG, "stopScan");
        mDiscovering =  false;
        mSmartDeviceScan.unregisterForScan(this);
    }

    private void startInquire() {
        // This guard keeps a repeated start from registering twice or stacking runnables.
        if (!mDiscovering) {
            Log.d(TAG, "startInquire");

            enableBluetooth();

            mDiscovering = true;
            mSmartDeviceScan.registerToScan(this);
            mHandler.removeCallbacks(mScanRunnable);
            mHandler.postDelayed(mScanRunnable, TIME_WITH_SCAN);
            mCallback.onStart();
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        synchronized (mCallback) {
            // The boolean returned by onFound is ignored here.
            if (mDiscovering)
                mCallback.onFound(device, rssi, scanRecord);
        }
    }


    class ScanRunnable implements Runnable {
        @Override
        public void run() {
            mHandler.removeCallbacks(mScanRunnable);
            if (mDiscovering) {
                cancelInquirer();
                mCallback.onFinish();
            } else {
                startInquirer(mCallback);
            }


        }
    }
}
