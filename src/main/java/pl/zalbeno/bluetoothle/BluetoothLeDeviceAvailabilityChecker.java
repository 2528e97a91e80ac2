/*
 * Checks whether one Bluetooth LE device is in range by starting an LE scan and racing it against
 * a 30-second timer. The scan callback and the timer task share one AtomicBoolean, so whichever
 * claims it first stops the scan and reports once to the listener: true when an advertisement with
 * the device's address is seen, false when the timer fires first.
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

public class BluetoothLeDeviceAvailabilityChecker {

    public static final int CHECK_TIMEOUT = 30000;
    public static final String TAG = BluetoothLeDeviceAvailabilityChecker.class.getName();

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;

    public BluetoothLeDeviceAvailabilityChecker(BluetoothAdapter adapter, BluetoothDevice device) {
        Check.Argument.isNotNull(adapter, "adapter");
        Check.Argument.isNotNull(device, "device");

        mAdapter = adapter;
        mDevice = device;
    }

    public void checkAvailability(final AvailabilityListener listener) {
        Log.d(TAG, String.format("isAvailable (%s)", mDevice.getAddress()));

        // A new Timer per call, so concurrent checks each get their own timeout; in the not-found
        // case the listener runs on this timer's thread.
        final Timer timer = new Timer();

        final ScanCallback callback = new ScanCallback(listener, timer);

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Losing the compareAndSet means the device was already reported found, so nothing
                // more is done.
                if (!callback.mReported.compareAndSet(false, true)) {
                    return;
                }
                Log.d(TAG, String.format("isAvailable (%s), device not found", mDevice.getAddress()));
                mAdapter.stopLeScan(callback);
                listener.onResult(false);
            }
        }, 30000);

        // The timer is scheduled before scanning starts because a match cancels the timer, and
        // scheduling on a cancelled Timer throws IllegalStateException.
        mAdapter.startLeScan(callback);
    }

    private class ScanCallback implements BluetoothAdapter.LeScanCallback {

        private final AvailabilityListener mListener;
        private final Timer mTimer;
        private final AtomicBoolean mReported = new AtomicBoolean(false);

        public ScanCallback(AvailabilityListener listener, Timer timer) {
            mListener = listener;
            mTimer = timer;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Addresses are compared ignoring case; advertisements from other devices are passed
            // over.
            if (device.getAddress().equalsIgnoreCase(mDevice.getAddress())
                    && mReported.compareAndSet(false, true)) {
                Log.d(TAG, String.format("isAvailable (%s), device found", mDevice.getAddress()));
                mTimer.cancel();
                mAdapter.stopLeScan(this);
                mListener.onResult(true);
            }
        }
    }

    public interface AvailabilityListener {
        void onResult(boolean available);
    }
}
