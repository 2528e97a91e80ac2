/*
 * Models one remote Bluetooth LE peripheral on Android's GATT API and runs the GATT operations it
 * starts through one request queue shared by every device in the process. Calls such as connect,
 * readCharacteristic or rssi().read() only enqueue work in GattScheduler, which runs one request
 * at a time on the main looper; the GattHelper callback frees that slot with dequeueRequest when
 * the matching GATT callback arrives or when an operation fails to start. Connection progress
 * flows through setState, which clears cached values, fires the state listener and performs a
 * one-shot reconnect. Service discovery fills the characteristic map that later reads, writes and
 * notification requests look up by UUID. RSSI, and characteristics without notify support, are
 * polled by a shared scheduler thread that keeps enqueueing reads; static helpers parse raw
 * advertising data.
 */
package pl.zalbeno.bluetoothle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import pl.zalbeno.bluetoothle.scan.DeviceScan;
import pl.zalbeno.bluetoothle.scan.NoneScanDevice;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.ByteConverter;
import pl.zalbeno.utils.Check;

/**
 * Subclasses adapt the device through the protected hooks (requiresCharacteristicRefresh,
 * requiresCharacteristicRefreshBeforeConnect, onConnectionStateError, checkParing,
 * onCharacteristicReadError) and use the protected read, write and notification helpers. A new
 * instance cannot reach connectGatt until setIsAble(true) has been called, because mIsAble starts
 * false.
 */
@SuppressLint("NewApi")
public abstract class BluetoothLeDevice {
    private static final String TAG = Debug.getClassTag(BluetoothLeDevice.class);

    /**
     * Observable RSSI of this device. A read queues a remote RSSI read; onReadRemoteRssi stores
     * the result with setValue only when the status is success, and onStateChanged clears the
     * value whenever the state is anything other than STATE_CONNECTED.
     */
    public class Rssi extends ObservableValue<Integer> implements ISupportNotifications {
        public Rssi() {
            super("rssi");
        }

        @Override
        public void read() {
            mGattHelper.readRssi();
        }

        @Override
        public void enableNotification() {
            // Any period passed here is not used: GattScheduler.notifyRssi always polls every
            // NOTIFICATION_DELAY_RSSI seconds.
            enableNotification(10);
        }

        @Override
        public void enableNotification(int seconds) {
            // Polls instead of subscribing. A scheduler task calls readRssi at once and then every
            // NOTIFICATION_DELAY_RSSI seconds. Calling this again while a task already exists for
            // this device changes nothing.
            GattScheduler.notifyRssi(mGattHelper, true);
        }

        @Override
        public void disableNotification() {
            // Cancels this device's RSSI polling task if one exists; with no task it does nothing.
            GattScheduler.notifyRssi(mGattHelper, false);
        }
    }

    /**
     * Each UUID here is a 16-bit value placed in the first group of the Bluetooth base UUID, the
     * same form getServiceUuids builds from advertised 16-bit service UUIDs.
     */
    public final UUID SERVICE_COMMON_GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public final UUID SERVICE_COMMON_GENERIC_ATTRIBUTE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public final UUID SERVICE_COMMON_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    public final UUID CHARACTERISTIC_DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_APPEARANCE = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_PERIPHERAL_PRIVACY_FLAG = UUID.fromString("00002a02-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_RECONNECTION_ADDRESS = UUID.fromString("00002a03-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_PERIPHERAL_PREFERRED_CONNECTION_PARAMETERS = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");

    public final UUID CHARACTERISTIC_SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");

    public final UUID CHARACTERISTIC_SYSTEM_ID = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_SERIAL_NUMBER_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_HARDWARE_REVISION_STRING = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_IEEE_REGULATORY_CERTIFICATION_DATA_LIST = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");
    public final UUID CHARACTERISTIC_PNP_ID = UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that notifyCharacteristic looks up on a characteristic and writes with the enable
     * or disable value after turning on local delivery.
     */
    public final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the Boolean returned by the last reflective refresh call; it stays false until a
     * refresh returns true, and an attempt that throws leaves it unchanged.
     */
    private boolean mCharacteristicRefreshed = false;

    /**
     * Values held in mState. setState reports only real changes, so a transition to the current
     * value is silent.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_DISCOVERING_SERVICES = 3;
    public static final int STATE_CONNECTED = 4;
    /**
     * Shares the value 3 with STATE_DISCOVERING_SERVICES, so getState returns the same number for
     * both and any comparison with one also matches the other.
     */
    public static final int STATE_CHECKING_PAIRING = 3;

    /**
     * Seconds between RSSI reads while RSSI polling is enabled; also the first tick runs with no
     * delay.
     */
    public static final int NOTIFICATION_DELAY_RSSI = 10;
    public static final int NOTIFICATION_DELAY_LONG = 60;
    public static final int NOTIFICATION_DELAY_SHORT = 2;

    private final Context mContext;

    private final BluetoothAdapter mAdapter;
    private final BluetoothDevice mDevice;

    /**
     * The single callback object for this device; it also owns the current GATT handle and the
     * discovered characteristic map.
     */
    private final GattHelper mGattHelper;

    /**
     * Read and written under this object's monitor through getState and setState; after
     * construction only setState changes it.
     */
    private int mState;


    /**
     * One-shot flag: onStateChanged clears it and starts a connect the next time the state becomes
     * STATE_DISCONNECTED.
     */
    private boolean mReconnect;

    /**
     * Never null: the constructor and setOnStateChangeListener substitute
     * NullStateChangeListener.Instance, so dispatch needs no null check.
     */
    private OnStateChangeListener mStateChangeListener;

    /**
     * Each list doubles as its own lock for adding, removing and dispatching to listeners.
     */
    private final List<OnCharacteristicReadListener> mCharacteristicReadListeners;
    private final List<OnCharacteristicWriteListener> mCharacteristicWriteListeners;

    private final Rssi mRssi;
    /**
     * Bound to the firmware revision string characteristic; cleared by onStateChanged on the same
     * rule as mRssi.
     */
    private final CharacteristicStringValue mFirmwareRevision;

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, so construction
     * fails before the helper and listeners exist. A new device starts in STATE_DISCONNECTED, with
     * no reconnect armed and mIsAble false.
     */
    protected BluetoothLeDevice(Context context, BluetoothAdapter adapter,
                                String address) {
        Log.d(TAG, String.format("**** SmartDevice (%s) created ****", address));

        mContext = context;
        mAdapter = adapter;

        mDevice = mAdapter.getRemoteDevice(address);

        mGattHelper = new GattHelper();

        mState = STATE_DISCONNECTED;
        mReconnect = false;

        mStateChangeListener = NullStateChangeListener.Instance;

        mCharacteristicReadListeners = new ArrayList<OnCharacteristicReadListener>();
        mCharacteristicWriteListeners = new ArrayList<OnCharacteristicWriteListener>();

        mRssi = new Rssi();
        mFirmwareRevision = new CharacteristicStringValue("firmware revision", this, CHARACTERISTIC_FIRMWARE_REVISION_STRING);
    }

    /**
     * Gate checked by ConnectRequest.run. While false (the default) a connect request reports
     * STATE_CONNECTING and then STATE_DISCONNECTED, frees the queue slot and never calls
     * connectGatt.
     */
    private boolean mIsAble;
    public void setIsAble(boolean isAble) {
        mIsAble = isAble;
    }
    protected BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Arms a single automatic reconnect; nothing happens until the device next reaches
     * STATE_DISCONNECTED, and repeated calls before that still give one reconnect.
     */
    public void setReconnect() {
        mReconnect = true;
    }

    public Rssi rssi() {
        return mRssi;
    }

    /**
     * True only for UUIDs found by the last successful service discovery. The map is not cleared
     * on disconnect, so a UUID seen on an earlier connection still reports as supported.
     */
    protected boolean isCharacteristicSupported(final UUID characteristics) {
        return mGattHelper.isCharacteristicSupported(characteristics);
    }

    public CharacteristicStringValue firmwareRevision() {
        return mFirmwareRevision;
    }

    /**
     * Only enqueues a connect; success or failure arrives later as state changes.
     * queueConnectRequest drops it when a connect is already queued or running, or when the device
     * is connected, connecting or discovering with no disconnect running.
     */
    public synchronized void connect() {
        mGattHelper.connect();
    }

    /**
     * Only enqueues a disconnect; a queued, not yet started connect for this device is cancelled
     * instead and the device is reported as disconnected.
     */
    public synchronized void disconnect() {
        mGattHelper.disconnect();
    }

    public boolean areCharacteristicRefreshed() {
        return mCharacteristicRefreshed;
    }

    /**
     * Hook: when it returns true, clearRequest refreshes the GATT service cache on the handle just
     * before closing it.
     */
    protected boolean requiresCharacteristicRefresh() {
        return false;
    }

    /**
     * Hook: when it returns true, ConnectRequest refreshes the cache on the new GATT handle right
     * after connectGatt returns it.
     */
    protected boolean requiresCharacteristicRefreshBeforeConnect() {
        return false;
    }

    /**
     * Equal values are ignored, so listeners and the reconnect logic see each transition once.
     * onStateChanged, the listener and any reconnect run while this device's monitor is held.
     */
    protected synchronized void setState(final int value) {
        if (mState != value) {
            mState = value;
            onStateChanged();
        }
    }

    /**
     * Runs after every real state change: drops cached values, notifies the single listener, then
     * performs the armed reconnect if the new state is STATE_DISCONNECTED.
     */
    protected void onStateChanged() {
        boolean reconnecting = false;

        // Every state other than STATE_CONNECTED, including discovery and the pairing check,
        // clears RSSI and firmware revision so values from an old link are not shown.
        if(mState != STATE_CONNECTED) {
            mRssi.resetValue();
            mFirmwareRevision.resetValue();
        }

        // Consuming the flag here means one setReconnect gives exactly one reconnect, even if the
        // later connect fails and the device falls back to disconnected.
        if (getState() == STATE_DISCONNECTED && mReconnect) {
            mReconnect = false;
            reconnecting = true;
        }

        mStateChangeListener.onStateChanged();

        // The connect is enqueued only after the listener returns, so the listener sees
        // STATE_DISCONNECTED before any reconnect starts.
        if (reconnecting)
            connect();
    }

    /**
     * Receives both completed reads and notifications from onCharacteristicChanged. Listeners run
     * under the list lock; a listener that adds or removes a read listener from inside this
     * callback can make the for-each iterator throw ConcurrentModificationException.
     */
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        synchronized (mCharacteristicReadListeners) {
            for (OnCharacteristicReadListener listener : mCharacteristicReadListeners)
                listener.onCharacteristicRead(characteristic);
        }
    }

    /**
     * Default reaction to any failed read is to queue a disconnect of the whole device.
     */
    protected void onCharacteristicReadError(BluetoothGattCharacteristic characteristic, int err) {
        disconnect();
    }

    /**
     * Cancels this device's polling, drops its queued requests, frees the slot if this device
     * holds it and closes the GATT handle; the state itself is not changed.
     */
    protected void remeAllRequests(){
        mGattHelper.clearRequest();
    }

    /**
     * Called only for writes that completed with success; same locking rule as read dispatch.
     */
    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        synchronized (mCharacteristicWriteListeners) {
            for (OnCharacteristicWriteListener listener : mCharacteristicWriteListeners)
                listener.onCharacteristicWrite(characteristic);
        }
    }

    /**
     * Shared by every device: each ConnectRequest stops this scanner before connectGatt and starts
     * it again afterwards on every path.
     */
    public static void setScanDevice(DeviceScan scanner){
        GattScheduler.mDeviceScanner = scanner;
    }

    /**
     * Uses DuplicateRequestPolicy.NONE, so repeated writes to the same characteristic are all kept
     * and run in order.
     */
    protected void writeCharacteristic(String name, UUID characteristic, byte[] value) {
        mGattHelper.writeCharacteristic(name, characteristic, value);
    }

    /**
     * The policy is matched against queued requests with the same device and name, where the name
     * is built as "writeCharacteristic (name)".
     */
    protected void writeCharacteristic(String name, UUID characteristic, byte[] value, DuplicateRequestPolicy duplicateRequestPolicy) {
        mGattHelper.writeCharacteristic(name, characteristic, value, duplicateRequestPolicy);
    }

    /**
     * An unknown UUID disconnects the device instead of queuing a read.
     */
    protected void readCharacteristic(String name, UUID characteristic) {
        mGattHelper.readCharacteristic(name, characteristic);
    }

    /**
     * seconds is used only when the characteristic lacks the notify property and is polled
     * instead; it must then be positive, because scheduleWithFixedDelay rejects zero or negative
     * delays.
     */
    protected void enableNotificationCharacteristic(String name, UUID characteristic, int seconds) {
        mGattHelper.notifyCharacteristic(name, characteristic, true, seconds);
    }

    /**
     * The -1 is never used as a period: both the descriptor branch and the disable path of polling
     * ignore seconds.
     */
    protected void disableNotificationCharacteristic(String name, UUID characteristic) {
        mGattHelper.notifyCharacteristic(name, characteristic, false, -1);
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener){
        mStateChangeListener = listener != null ? listener : NullStateChangeListener.Instance;
    }

    /**
     * Null is rejected with IllegalArgumentException; adding a listener already present is
     * ignored, so each listener is called once per event.
     */
    public void addOnCharacteristicReadListener(OnCharacteristicReadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        synchronized (mCharacteristicReadListeners) {
            if (!mCharacteristicReadListeners.contains(listener))
                mCharacteristicReadListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeOnCharacteristicReadListener(OnCharacteristicReadListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        synchronized (mCharacteristicReadListeners) {
            mCharacteristicReadListeners.remove(listener);
        }
    }

    public void addOnCharacteristicWriteListener(OnCharacteristicWriteListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        synchronized (mCharacteristicWriteListeners) {
            if (!mCharacteristicWriteListeners.contains(listener))
                mCharacteristicWriteListeners.add(listener);
        }
    }

    public void removeOnCharacteristicWriteListener(OnCharacteristicWriteListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("listener is missing.");

        synchronized (mCharacteristicWriteListeners) {
            mCharacteristicWriteListeners.remove(listener);
        }
    }

    /**
     * Walks the advertising data as AD structures and returns the data of the first
     * manufacturer-specific (type 0xFF) structure, or null.
     */
    protected static byte[] getManufacturerData(byte[] advertisedData) {
        int offset = 0;
        byte length;
        byte type;
        // Each structure is a length byte counting the type byte plus data, then the type, then
        // the data; the loop needs at least three bytes left to read one.
        while (offset < (advertisedData.length - 2)) {
            length = advertisedData[offset++];
            // A zero length ends the significant part of the advertising data.
            if (length == 0)
                break;
            // Java bytes are signed, so a length of 0x80 or more reads as negative and stops
            // parsing, as does a structure that would run past the end of the array.
            if (length < 0 || offset + length > advertisedData.length)
                break;
            type = advertisedData[offset++];
            switch (type) {
                // The returned copy excludes length and type bytes. Example: 03 FF 12 34 gives
                // length 3, type at index 1, and data {0x12, 0x34} copied from indices 2 and 3.
                case (byte) 0xFF: // Manufacturer specific data
                    byte[] data = new byte[length - 1];
                    System.arraycopy(advertisedData, offset, data, 0, data.length);
                    return data;
            }
            // offset already points past the type byte, so length - 1 skips exactly the data of a
            // structure of another type.
            offset += (length - 1);
        }
        // Returns null, not an empty array, both when no such structure exists and when parsing
        // stopped early.
        return null;
    }

    /**
     * Collects 16-bit and 128-bit service UUIDs from the complete and incomplete service lists
     * (types 0x02, 0x03, 0x06, 0x07) of every AD structure, keeping advertised order.
     */
    protected static List<UUID> getServiceUuids(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<UUID>();

        ByteBuffer buffer;

        int offset = 0;
        byte length;
        byte type;
        while (offset < (advertisedData.length - 2)) {
            length = advertisedData[offset++];
            if (length == 0) break;
            if (length < 0 || offset + length > advertisedData.length) break;

            type = advertisedData[offset++];
            switch (type) {
                case 0x02: // service UUID 16 bits
                case 0x03:
                    // length still counts the type byte, so an odd length such as 5 yields two
                    // UUIDs and stops at 1 with all data consumed.
                    while (length >= 2 && offset + 1 < advertisedData.length) {
                        // Little-endian: bytes 34 12 give s = 0x1234, formatted into the base UUID
                        // as 00001234-0000-1000-8000-00805f9b34fb.
                        int s = ((advertisedData[offset++] & 0xFF) | (advertisedData[offset++] & 0xFF) << 8);
                        length -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", s)));
                    }
                    break;
                case 0x06: // service UUID 128 bits
                case 0x07: {
                    // ByteBuffer.wrap throws IndexOutOfBoundsException when fewer than 16 bytes
                    // remain; the catch logs it and finally still advances past the slot before
                    // the loop tests length again.
                    while (length >= 16) {
                        try {
                            // offset++ here plus the offset += 15 in finally advance exactly 16
                            // bytes for each UUID.
                            buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long mostSignificantBit = buffer.getLong();
                            long leastSignificantBit = buffer.getLong();

                            // In little-endian order the first long read is the low half of the
                            // UUID and the second the high half, so they are passed to UUID(most,
                            // least) in the reverse of their variable names.
                            uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
                        } catch (IndexOutOfBoundsException e) {
                            Log.e(TAG, e.toString());

                            continue;
                        } finally {
                            length -= 16;
                            offset += 15;
                        }
                    }
                    break;
                }
                default:
                    offset += (length - 1);
                    break;
            }
        }

        // Returns an empty list, never null, when no service UUIDs are found or parsing stops at
        // once.
        return uuids;
    }

    /**
     * Prefix of the device name and address that every per-device log line carries, including
     * those written by GattScheduler.
     */
    protected String getLogPrefix() {
        return String.format("%s [%s]", mDevice.getName(), mDevice.getAddress());
    }

    protected void logDebug(String message) {
        Log.d(TAG, String.format("%s: %s", getLogPrefix(), message));
    }

    protected void logError(String message) {
        Log.e(TAG, String.format("%s: %s", getLogPrefix(), message));
    }

    protected void logException(Exception e) {
        Log.e(TAG, String.format("%s: exception %s", getLogPrefix(), e.getMessage()));
    }

    /**
     * The BluetoothGattCallback of this device. Its request methods wrap GATT calls in runnables
     * for the queue, and its callbacks complete those requests by calling
     * GattScheduler.dequeueRequest.
     */
    private class GattHelper extends BluetoothGattCallback {
        /**
         * Current GATT handle: set by connection callbacks, closed and nulled by clearRequest.
         * Queued runnables test it again because they may run after the link is gone.
         */
        private BluetoothGatt mGatt = null;

        /**
         * Filled by onServicesDiscovered and keyed by characteristic UUID; when two services
         * contain the same UUID, the one seen last is kept.
         */
        private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();

        public BluetoothLeDevice getDevice() {
            return BluetoothLeDevice.this;
        }

        public boolean isCharacteristicSupported(final UUID characteristics) {
            return mCharacteristics.containsKey(characteristics);
        }

        public void connect() {
            logDebug("connect");
            GattScheduler.queueConnectRequest(BluetoothLeDevice.this);
        }

        public void disconnect() {
            logDebug("disconnect");
            GattScheduler.queueDisconnectRequest(BluetoothLeDevice.this);
        }

        public void writeCharacteristic(String name, UUID characteristic, byte[] value) {
            writeCharacteristic(name, characteristic, value, DuplicateRequestPolicy.NONE);
        }

        public void writeCharacteristic(String name, UUID characteristic,
                                        byte[] value,
                                        DuplicateRequestPolicy duplicateRequestPolicy) {
            logDebug(String.format("writeCharacteristic (%s, %s)", name, duplicateRequestPolicy));
            final BluetoothGattCharacteristic ch = mCharacteristics.get(characteristic);
            // An unknown UUID disconnects the device and queues no write.
            if (ch == null)
                characteristicError(characteristic);
            else {
                GattScheduler.queueRequest(BluetoothLeDevice.this, String.format("writeCharacteristic (%s)", name),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The request may run after the link dropped; it then only frees
                                // the slot so the queue moves on.
                                if (mGatt == null || getState() == STATE_DISCONNECTED) {
                                    GattScheduler.dequeueRequest();
                                    return;
                                }

                                // Changes the write type on the characteristic object itself, so
                                // it stays in effect for later writes to the same characteristic.
                                if(isNeedToBeWriteNoResponse(ch)) {
                                    ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                }

                                // When the write cannot start no callback will come, so the slot
                                // is freed here; on success onCharacteristicWrite frees it.
                                if (!ch.setValue(value) ||
                                        !mGatt.writeCharacteristic(ch)) {
                                    logError(String.format("writing characteristic %s failed to start", name));
                                    GattScheduler.dequeueRequest();
                                }
                            }
                        },
                        duplicateRequestPolicy);
            }
        }

        /**
         * A UUID absent from the last service discovery is treated as fatal: the device is
         * disconnected.
         */
        private void characteristicError(UUID characteristic) {
            logError(String.format("unknown characteristic %s", characteristic.toString()));
            disconnect();
        }

        public void readCharacteristic(String name, UUID characteristic) {
            logDebug(String.format("readCharacteristic (%s)", name));
            final BluetoothGattCharacteristic ch = mCharacteristics.get(characteristic);
            if (ch == null)
                characteristicError(characteristic);
            else
                readCharacteristic(name, ch);
        }

        /**
         * KEEP_EXISTING drops a new RSSI read while one for this device is already queued, so
         * polling ticks cannot pile up behind slow requests.
         */
        public void readRssi() {
            GattScheduler.queueRequest(BluetoothLeDevice.this, "readRssi", new Runnable() {
                @Override
                public void run() {
                    if (mGatt == null || getState() == STATE_DISCONNECTED) {
                        GattScheduler.dequeueRequest();
                        return;
                    }

                    if (!mGatt.readRemoteRssi()) {
                        logError("reading RSSI failed to start");
                        GattScheduler.dequeueRequest();
                    }
                }
            }, DuplicateRequestPolicy.KEEP_EXISTING);
        }

        /**
         * Queued with DuplicateRequestPolicy.NONE, so every polling tick adds a read even when one
         * for the same characteristic is still waiting.
         */
        private void readCharacteristic(final String name, final BluetoothGattCharacteristic characteristic) {
            GattScheduler.queueRequest(BluetoothLeDevice.this, String.format("readCharacteristic (%s)", name),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mGatt == null || getState() == STATE_DISCONNECTED) {
                                GattScheduler.dequeueRequest();
                                return;
                            }

                            // On success the slot stays held until onCharacteristicRead.
                            if (!mGatt.readCharacteristic(characteristic)) {
                                logError(String.format("reading characteristic %s failed to start", name));
                                GattScheduler.dequeueRequest();
                            }
                        }
                    });
        }

        /**
         * Chooses between real notifications and polling when the request runs, based on the
         * characteristic's properties.
         */
        public void notifyCharacteristic(final String name,
                                         final UUID uuidCharacteristic,
                                         final boolean enable,
                                         final int seconds) {
            logDebug(String.format("notifyCharacteristic (%s, enable %b)", name, enable));
            final BluetoothGattCharacteristic ch = mCharacteristics.get(uuidCharacteristic);
            if (ch == null)
                characteristicError(uuidCharacteristic);
            else {
                GattScheduler.queueRequest(BluetoothLeDevice.this, String.format("notifyCharacteristic (%s)", name),
                        new Runnable() {
                            @Override
                            public void run() {
                                if (mGatt == null || getState() == STATE_DISCONNECTED) {
                                    GattScheduler.dequeueRequest();
                                    return;
                                }

                                // Only the notify bit is tested; a characteristic that offers
                                // indications but not notifications takes the polling branch.
                                if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                                    if (mGatt != null) {
                                        // Enabling local delivery and writing the descriptor are
                                        // both needed; completion of the descriptor write in
                                        // onDescriptorWrite frees the slot.
                                        if (!mGatt.setCharacteristicNotification(ch, enable)) {
                                            logError("setting characteristic notification failed to start");
                                            GattScheduler.dequeueRequest();
                                        } else {
                                            BluetoothGattDescriptor descriptor = ch.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                            if (!mGatt.writeDescriptor(descriptor)) {
                                                logError("writing characteristic descriptor failed");
                                                GattScheduler.dequeueRequest();
                                            }
                                        }
                                    }
                                } else {
                                    // no notification support: poll the characteristic periodically
                                    GattScheduler.notifyCharacteristic(mGattHelper, name, ch, enable, seconds);
                                    // No GATT operation was started in this branch, so the slot is
                                    // freed at once.
                                    GattScheduler.dequeueRequest();
                                }
                            }
                        });
            }
        }

        /**
         * Drives the state machine from connection callbacks and releases the slot held by
         * ConnectRequest once the link is up.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            logDebug(String.format("onConnectionStateChange (%s, %s, %s)",
                    gatt == null ? "null" : "not null",
                    BluetoothUtils.decodeStatus(status),
                    BluetoothUtils.decodeConnectionState(newState)));


            // A failed status goes to onConnectionStateError. When that returns true, this
            // device's requests and GATT are torn down here, then it is reported as disconnected.
            // When it returns false, the new state is handled as if the status had succeeded.
            if (status != BluetoothGatt.GATT_SUCCESS && onConnectionStateError(gatt, newState, status)) {
                // Adopting the callback's handle lets clearRequest close it even when no earlier
                // callback stored one.
                if (mGatt == null)
                    mGatt = gatt;
                // Clearing before setState means a reconnect started by the state change finds no
                // stale requests for this device and no open handle.
                clearRequest();
                setState(STATE_DISCONNECTED);
                if (mGatt != null) {
                    mGatt.disconnect();
                }
            } else {
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Same order as the error path: queue and handle are cleared before
                        // listeners hear of the disconnect.
                        clearRequest();
                        setState(STATE_DISCONNECTED);

                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        mGatt = gatt;
                        setState(STATE_CONNECTING);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        mGatt = gatt;
                        // A disconnect requested while the link was still coming up is carried out
                        // now instead of starting discovery.
                        if (getState() == STATE_DISCONNECTING)
                            disconnect();
                        else {
                            setState(STATE_DISCOVERING_SERVICES);
                            // Priority 2 ranks discovery ahead of normal requests queued
                            // meanwhile; KEEP_EXISTING stops a second discovery entry with the
                            // same name.
                            GattScheduler.queueHighPriorityRequest(BluetoothLeDevice.this, String.format("discoverServices (%s)", getName()),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // If discovery cannot start, the device is
                                            // disconnected and the slot freed, since
                                            // onServicesDiscovered will not be called.
                                            if (mGatt == null ||
                                                    !mGatt.discoverServices()) {
                                                logError("service discovery start failed");
                                                disconnect();
                                                GattScheduler.dequeueRequest();
                                            }
                                        }
                                    });
                        }

                        // Frees the slot ConnectRequest has held since connectGatt. Because that
                        // slot was still held, the discovery request above was queued, so this
                        // call starts it next unless an older priority-2 request is waiting.
                        GattScheduler.dequeueRequest();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        mGatt = gatt;
                        setState(STATE_DISCONNECTING);
                        break;
                    default:
                        logError(String.format("Unsupported connection state %d.", newState));
                        break;
                }
            }
        }

        /**
         * Order matters: polling is cancelled first so no tick enqueues new reads, then queued and
         * running requests are dropped, then the handle is refreshed if required and closed.
         */
        protected void clearRequest(){
            GattScheduler.removeAllNotifications(this);
            GattScheduler.removeAllRequests(BluetoothLeDevice.this);

            if (mGatt != null) {
                // The refresh is invoked on the handle, so it has to happen before close and
                // before mGatt is nulled.
                if(requiresCharacteristicRefresh())
                    refreshServicesCache(mGatt);

                mGatt.close();
                mGatt = null;
            }
        }

        /**
         * Completes the discovery request: on success rebuilds the characteristic map and moves to
         * STATE_CONNECTED, or to STATE_CHECKING_PAIRING when checkParing returns true.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                try {
                    logDebug(String.format("onServicesDiscovered (%s)", BluetoothUtils.decodeStatus(status)));

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        logError("service discovery failed");
                        disconnect();
                    } else {
                        // The map is rebuilt from scratch so characteristics from an earlier
                        // connection do not survive a successful discovery.
                        mCharacteristics.clear();

                        // Stores the number of discovered services, readable through countService.
                        setCountService(gatt.getServices().size());

                        for (BluetoothGattService service : gatt.getServices()) {
                            logDebug(String.format("    %s", service.getUuid()));

                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                logDebug(String.format("        %s", characteristic.getUuid()));

                                mCharacteristics.put(characteristic.getUuid(), characteristic);
                            }
                        }


                        // State is set before the finally frees the slot, so requests a listener
                        // queues on this change wait in the queue and the release starts the first
                        // of them.
                        setState(checkParing() ? STATE_CHECKING_PAIRING : STATE_CONNECTED);
                    }
                } finally {
                    GattScheduler.dequeueRequest();
                }
            } catch (Exception e) {
                logException(e);
            }
        }

        /**
         * Only logs; it does not free the queue slot.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            logDebug(String.format("onDescriptorRead %s, status = %s", descriptor.getUuid().toString(), BluetoothUtils.decodeStatus(status)));
        }

        /**
         * Completes a notification request whatever the status, so a failed descriptor write still
         * lets the queue continue.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            try {
                logDebug(String.format("onDescriptorWrite %s, status = %s", descriptor.getUuid().toString(), BluetoothUtils.decodeStatus(status)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                GattScheduler.dequeueRequest();
            }
        }

        /**
         * Only logs; it does not free the queue slot.
         */
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            logDebug("onReliableWriteCompleted");
        }

        /**
         * Completes a readRssi request; the value is stored only on success, but the slot is freed
         * in every case.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            try {
                try {
                    logDebug("onReadRemoteRssi");

                    if (status == BluetoothGatt.GATT_SUCCESS)
                        mRssi.setValue(rssi);
                } finally {
                    GattScheduler.dequeueRequest();
                }
            } catch (Exception e) {
                logException(e);
            }
        }

        /**
         * Logs the written bytes as two-digit hex after "0x" and informs write listeners only on
         * success; the slot is freed in every case.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                try {
                    logDebug(String.format("onCharacteristicWrite %s, status = %s", characteristic.getUuid().toString(), BluetoothUtils.decodeStatus(status)));
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(String.format("onCharacteristicWrite %s, value = ", characteristic.getUuid().toString()));

                        byte[] value = characteristic.getValue();
                        if (value == null) {
                            stringBuilder.append(" null value");
                        } else if (value.length == 0) {
                            stringBuilder.append(" empty value");
                        } else {
                            stringBuilder.append("0x");
                            for (int i = 0; i < value.length; i++)
                                stringBuilder.append(' ').append(String.format("%02x", ByteConverter.byteToInt(value[i])));
                        }

                        logDebug(stringBuilder.toString());

                        BluetoothLeDevice.this.onCharacteristicWrite(characteristic);
                    }
                } finally {
                    GattScheduler.dequeueRequest();
                }
            } catch (Exception e) {
                logException(e);
            }
        }

        /**
         * Notifications are not queued requests, so this only dispatches to read listeners and
         * leaves the slot alone.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            logDebug(String.format("onCharacteristicChanged %s", characteristic.getUuid().toString()));

            BluetoothLeDevice.this.onCharacteristicRead(characteristic);
        }

        /**
         * A failed status goes to onCharacteristicReadError, which by default disconnects.
         * dequeueRequest has its own try so a failure there is logged instead of escaping the
         * callback.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                logDebug(String.format("onCharacteristicRead %s, status = %s", characteristic.getUuid().toString(), BluetoothUtils.decodeStatus(status)));
                if (status == BluetoothGatt.GATT_SUCCESS)
                    BluetoothLeDevice.this.onCharacteristicRead(characteristic);
                else
                    BluetoothLeDevice.this.onCharacteristicReadError(characteristic, status);
            } catch (Exception e) {
                logException(e);
            } finally {
                try {
                    GattScheduler.dequeueRequest();
                } catch (Exception e) {
                    logException(e);
                }
            }
        }

        private void refreshServicesCache() {
            refreshServicesCache(mGatt);
        }

        // calls the hidden BluetoothGatt.refresh() method via reflection
        private void refreshServicesCache(BluetoothGatt gatt) {
            if(gatt == null)
                return;

            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    mCharacteristicRefreshed = ((Boolean) localMethod.invoke(gatt));
                    if (mCharacteristicRefreshed)
                        logDebug("refresh cache succeeded.");
                    else
                        logDebug("refresh cache failed.");
                } else {
                    logDebug("failed to find refresh cache method.");
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    /**
     * Listener that does nothing, used so mStateChangeListener never has to be null.
     */
    private static class NullStateChangeListener implements OnStateChangeListener {
        public static final NullStateChangeListener Instance = new NullStateChangeListener();

        private NullStateChangeListener() { }

        @Override
        public void onStateChanged()
        { }
    }

    public interface OnStateChangeListener {
        void onStateChanged();
    }

    public interface OnCharacteristicReadListener {
        void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    }

    public interface OnCharacteristicWriteListener {
        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
    }

    /**
     * Consulted only while another request holds the slot, and only against queued requests with
     * the same device and name: NONE always appends, KEEP_EXISTING drops the new request, KEEP_NEW
     * replaces the queued one.
     */
    public enum DuplicateRequestPolicy {
        NONE,
        KEEP_EXISTING,
        KEEP_NEW
    }

    /**
     * Process-wide scheduler shared by all devices. At most one request runs at a time; each
     * request must end in exactly one dequeueRequest, or the slot stays taken and every later
     * request of every device waits.
     */
    private static class GattScheduler {
        private static final String TAG = Debug.getClassTag(GattScheduler.class);

        private static final int INIT_SIZE_OF_QUEUE = 10;

        /**
         * Guards mRequests and mPendingRequest; polling maps have their own locks.
         */
        private static Object mSyncRoot = new Object();

        /**
         * Every request runs on the main thread, in the order this handler receives the posts.
         */
        private static Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * The request currently running or awaiting its GATT callback; null means idle, and a new
         * request starts at once only then.
         */
        private static QueueRequest mPendingRequest = null;

        /**
         * Replaced by setScanDevice; the default is used until then.
         */
        private static DeviceScan mDeviceScanner = new NoneScanDevice();

        /**
         * Higher priority first, then lower creation order. Example: a normal read with order 5
         * and a connect with order 6 are queued; the connect (priority 2) is polled first, and two
         * priority-2 requests run in creation order.
         */
        private static final Comparator<QueueRequest> mComperator = new Comparator<QueueRequest>() {
            @Override
            public int compare(QueueRequest lhs, QueueRequest rhs) {
                int result = lhs.getPriority() - rhs.getPriority();
                if (result != 0)
                    return -result;

                return lhs.getOrder() - rhs.getOrder();
            }
        };

        /**
         * Iterating it, as the duplicate and compensation scans do, visits entries in no
         * particular order; only poll honours the comparator.
         */
        private static final Queue<QueueRequest> mRequests = new PriorityQueue<QueueRequest>(INIT_SIZE_OF_QUEUE, mComperator);
        /**
         * Polling tasks per device and characteristic, created by notifyCharacteristic and
         * cancelled by notifyCharacteristic or removeAllNotifications.
         */
        private static final Map<GattHelper, Map<BluetoothGattCharacteristic, ScheduledFuture<?>>> mScheduledCharacteristics = new HashMap<GattHelper, Map<BluetoothGattCharacteristic, ScheduledFuture<?>>>();
        private static final Object mScheduledRssiLock = new Object();
        private static final Map<GattHelper, ScheduledFuture<?>> mScheduledRssi = new HashMap<GattHelper, ScheduledFuture<?>>();
        /**
         * One thread runs every polling tick; ticks only enqueue requests, so the GATT work itself
         * still passes through the queue.
         */
        private static final ScheduledThreadPoolExecutor mScheduler = new ScheduledThreadPoolExecutor(1);

        /**
         * Posts to the main thread directly, without taking or checking the request slot.
         */
        public static void executeImmediate(Runnable r) {
            Check.Argument.isNotNull(r, "r");

            mHandler.post(r);
        }

        public static void queueRequest(final BluetoothLeDevice device, final String name, final Runnable runnable) {
            queueRequest(device, name, runnable, DuplicateRequestPolicy.NONE);
        }

        public static void queueRequest(final BluetoothLeDevice device, final String name, final Runnable runnable, final DuplicateRequestPolicy duplicateRequestPolicy) {
            // Priority 1 is NORMAL, below connect, disconnect and discovery.
            queueRequest(device, name, runnable, duplicateRequestPolicy, 1);
        }

        public static void queueHighPriorityRequest(final BluetoothLeDevice device, final String name, final Runnable runnable) {
            // Priority 2, and duplicates with the same device and name are dropped.
            queueRequest(device, name, runnable, DuplicateRequestPolicy.KEEP_EXISTING, 2);
        }

        /**
         * Enqueues a connect unless something already cancels or covers it; otherwise the connect
         * runs at once when the queue is idle.
         */
        public static void queueConnectRequest(final BluetoothLeDevice device) {
            Check.Argument.isNotNull(device, "device");

            logDebug(device.mGattHelper, "queueConnectRequest");

            final int state = device.getState();

            synchronized (mSyncRoot) {
                for (QueueRequest request : mRequests) {
                    if (request.contains(device)) {
                        // A queued disconnect and this connect cancel out: the disconnect is
                        // removed and no connect is added, leaving the device in its current
                        // state.
                        if (request instanceof DisconnectRequest) {
                            logDebug(device.mGattHelper, "queueConnectRequest: disconnect found, compensating");

                            mRequests.remove(request);
                            return;
                        } else if (request instanceof ConnectRequest) {
                            logDebug(device.mGattHelper, "queueConnectRequest: connect found, skipping");

                            return;
                        }
                    }
                }

                // A running connect already covers this request.
                if (getPendingConnect(device) != null) {
                    logDebug(device.mGattHelper, "queueConnectRequest: pending connect found, skipping");
                } else {
                    // Because STATE_CHECKING_PAIRING equals STATE_DISCOVERING_SERVICES, a device
                    // in that state is skipped too; a running disconnect always leads to a new
                    // connect being queued behind it.
                    logDebug(device.mGattHelper, String.format("queueConnectRequest: state %s", BluetoothUtils.decodeLeConnectionState(state)));
                    // With no disconnect in flight, a device that is already connected, connecting or
                    // discovering services needs no new connect.
                    if (getPendingDisconnect(device) == null && (state == STATE_CONNECTED || state == STATE_CONNECTING
                            || state == STATE_DISCOVERING_SERVICES)) {
                        // NOP
                    } else {
                        ConnectRequest request = new ConnectRequest(device);

                        // Idle queue: the request takes the slot and is posted right away;
                        // otherwise it waits in priority order.
                        if (mPendingRequest == null) {
                            logDebug(device.mGattHelper, "queueConnectRequest: immediate run");

                            mPendingRequest = request;

                            mHandler.post(request);
                        } else {
                            logDebug(device.mGattHelper, String.format("queueConnectRequest: queued - %d item(s)", mRequests.size() + 1));

                            mRequests.add(request);
                        }
                    }
                }
            }
        }

        /**
         * Matches only the running request, compared by identity of the device object; queued
         * connects are not looked at.
         */
        private static ConnectRequest getPendingConnect(BluetoothLeDevice device) {
            Check.Argument.isNotNull(device, "device");

            if (!(mPendingRequest instanceof ConnectRequest))
                return null;

            ConnectRequest pendingConnect = (ConnectRequest)mPendingRequest;
            if (pendingConnect.getDevice() != device)
                return null;

            return pendingConnect;
        }

        /**
         * Mirror of queueConnectRequest: a queued connect is cancelled, a queued or running
         * disconnect is not repeated, and otherwise a disconnect is queued or run at once.
         */
        public static void queueDisconnectRequest(final BluetoothLeDevice device) {
            Check.Argument.isNotNull(device, "device");

            logDebug(device.mGattHelper, "queueDisconnectRequest");

            final int state = device.getState();
            boolean compensated = false;

            synchronized (mSyncRoot) {
                for (QueueRequest request : mRequests) {
                    if (request.contains(device)) {
                        if (request instanceof ConnectRequest) {
                            logDebug(device.mGattHelper, "queueDisconnectRequest: connect found, compensating");

                            mRequests.remove(request);
                            // The cancelled connect never ran, so the device is reported as
                            // disconnected once the lock is released.
                            compensated = true;
                            break;
                        } else if (request instanceof DisconnectRequest) {
                            logDebug(device.mGattHelper, "queueDisconnectRequest: disconnect found, skipping");

                            return;
                        }
                    }
                }

                if (compensated) {
                    // NOP
                } else if (getPendingDisconnect(device) != null) {
                    logDebug(device.mGattHelper, "queueDisconnectRequest: pending disconnect found, skipping");
                } else {
                    logDebug(device.mGattHelper, String.format("queueDisconnectRequest: state %s", BluetoothUtils.decodeLeConnectionState(state)));
                    // A running connect forces a disconnect to be queued even while the state
                    // reads disconnected, so it runs once the connect frees the slot.
                    if (getPendingConnect(device) == null && (state == STATE_DISCONNECTED || state == STATE_DISCONNECTING)) {
                        // NOP
                    } else {
                        DisconnectRequest request = new DisconnectRequest(device);

                        if (mPendingRequest == null) {
                            logDebug(device.mGattHelper, "queueDisconnectRequest: immediate run");

                            mPendingRequest = request;

                            mHandler.post(request);
                        } else {
                            logDebug(device.mGattHelper, String.format("queueDisconnectRequest: queued - %d item(s)", mRequests.size() + 1));

                            mRequests.add(request);
                        }
                    }
                }
            }

            // Reported outside mSyncRoot so listener code and a possible reconnect run without the
            // scheduler lock held.
            if (compensated)
                device.setState(STATE_DISCONNECTED);
        }

        private static DisconnectRequest getPendingDisconnect(BluetoothLeDevice device) {
            Check.Argument.isNotNull(device, "device");

            if (!(mPendingRequest instanceof DisconnectRequest))
                return null;

            DisconnectRequest pendingDisconnect = (DisconnectRequest)mPendingRequest;
            if (pendingDisconnect.getDevice() != device)
                return null;

            return pendingDisconnect;
        }

        /**
         * Common path for GATT operations: immediate run when idle, otherwise duplicate handling
         * by policy and then insertion into the priority queue.
         */
        private static void queueRequest(final BluetoothLeDevice device, final String name, final Runnable runnable, final DuplicateRequestPolicy duplicateRequestPolicy, final int priority) {
            logDebug(device.mGattHelper, String.format("queueRequest (%s, high = %d, duplicates = %s)", name, priority, duplicateRequestPolicy));

            synchronized (mSyncRoot) {
                if (mPendingRequest == null) {
                    logDebug(device.mGattHelper, "queueRequest: immediate run");

                    // The wrapper is recorded so contains checks and removeAllRequests can see it,
                    // while the bare runnable is posted; both run the same code.
                    mPendingRequest = new OldQueueRequest(device, name, runnable, priority);

                    mHandler.post(runnable);
                } else {
                    if(duplicateRequestPolicy != DuplicateRequestPolicy.NONE) {
                        for (QueueRequest request : mRequests) {
                            if (request.contains(device, name)) {
                                if (duplicateRequestPolicy == DuplicateRequestPolicy.KEEP_EXISTING) {
                                    return;
                                } else if (duplicateRequestPolicy == DuplicateRequestPolicy.KEEP_NEW) {
                                    // The queue is rebuilt without the matching entry. The
                                    // replacement gets a fresh order number, so it sits behind
                                    // older requests of equal priority instead of in the old one's
                                    // place.
                                    List<QueueRequest> oldRequests = new ArrayList<QueueRequest>(mRequests);

                                    mRequests.clear();

                                    for (QueueRequest oldRequest : oldRequests) {
                                        if (request != oldRequest)
                                            mRequests.add(oldRequest);
                                    }

                                    mRequests.add(new OldQueueRequest(device, name, runnable, priority));
                                    return;
                                }
                            }
                        }
                    }

                    logDebug(device.mGattHelper, String.format("queueRequest: queued - %d item(s)", mRequests.size() + 1));

                    QueueRequest request = new OldQueueRequest(device, name, runnable, priority);

                    mRequests.add(request);
                }
            }
        }

        /**
         * Drops every queued request of the device; if the running request is also its own, the
         * slot is freed and the next request of any device is started.
         */
        public static void removeAllRequests(BluetoothLeDevice device) {
            Check.Argument.isNotNull(device, "device");

            device.logDebug("removeAllRequests");

            synchronized (mSyncRoot) {
                Iterator<QueueRequest> iterator = mRequests.iterator();
                while(iterator.hasNext()) {
                    if(iterator.next().contains(device))
                        iterator.remove();
                }

                // Without this the slot would stay held by a request whose callback will never
                // come after the connection is closed.
                if(mPendingRequest != null && mPendingRequest.contains(device)) {
                    mPendingRequest = null;
                    dequeueRequest();
                }
            }
        }

        /**
         * Frees the slot and starts the highest-ranked queued request, or marks the queue idle
         * when it is empty.
         */
        public static void dequeueRequest() {
            logDebug("dequeueRequest");

            synchronized (mSyncRoot) {
                QueueRequest request = mRequests.poll();
                if (request == null) {
                    logDebug("dequeueRequest: no requests");

                    mPendingRequest = null;
                } else {
                    logDebug(request, String.format("dequeueRequest: running next request %s", request.getName()));

                    mPendingRequest = request;

                    mHandler.post(request);
                }
            }
        }

        /**
         * cancel(false) lets a tick already running finish, so one more read may still be enqueued
         * right after this call.
         */
        public static void removeAllNotifications(GattHelper device) {
            synchronized (mScheduledCharacteristics) {
                Map<BluetoothGattCharacteristic, ScheduledFuture<?>> scheduledCharacteristics = mScheduledCharacteristics.remove(device);
                if (scheduledCharacteristics != null)
                    for (Map.Entry<BluetoothGattCharacteristic, ScheduledFuture<?>> scheduledCharacteristic : scheduledCharacteristics.entrySet())
                        scheduledCharacteristic.getValue().cancel(false);
            }

            synchronized (mScheduledRssiLock) {
                ScheduledFuture<?> scheduledRssi = mScheduledRssi.remove(device);
                if (scheduledRssi != null)
                    scheduledRssi.cancel(false);
            }
        }

        /**
         * Keeps at most one RSSI polling task per device.
         */
        public static void notifyRssi(final GattHelper device, boolean enable) {
            logDebug(device, String.format("notifyRssi %b", enable));

            synchronized (mScheduledRssiLock) {
                ScheduledFuture<?> scheduledRssi = mScheduledRssi.get(device);

                // Acts only when the request changes something: enabling without a task, or
                // disabling with one.
                if (enable != (scheduledRssi != null)) {
                    if (enable)
                        mScheduledRssi.put(device,
                                mScheduler.scheduleWithFixedDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.readRssi();
                                    }
                                }, 0, NOTIFICATION_DELAY_RSSI, TimeUnit.SECONDS));
                    else {
                        scheduledRssi.cancel(false);

                        mScheduledRssi.remove(device);
                    }
                }
            }
        }

        /**
         * Keeps at most one polling task per device and characteristic; each tick queues a read
         * through the device's helper.
         */
        public static void notifyCharacteristic(final GattHelper device, final String name, final BluetoothGattCharacteristic characteristic, boolean enable, final int seconds) {
            synchronized (mScheduledCharacteristics) {
                Map<BluetoothGattCharacteristic, ScheduledFuture<?>> scheduledCharacteristics = mScheduledCharacteristics.get(device);

                // The same rule as for RSSI; it also guarantees that remove below finds an entry,
                // so cancel is never called on null.
                if (enable != (scheduledCharacteristics != null && scheduledCharacteristics.containsKey(characteristic))) {
                    if (enable) {
                        if (scheduledCharacteristics == null) {
                            scheduledCharacteristics = new HashMap<BluetoothGattCharacteristic, ScheduledFuture<?>>();
                            mScheduledCharacteristics.put(device, scheduledCharacteristics);
                        }

                        // seconds is both the start-to-start spacing after completion and must be
                        // positive; the first read is requested with no delay.
                        scheduledCharacteristics.put(characteristic, mScheduler.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                device.readCharacteristic(name, characteristic);
                            }
                        }, 0, seconds, TimeUnit.SECONDS));
                    } else {
                        scheduledCharacteristics.remove(characteristic).cancel(false);
                    }
                }
            }
        }

        /**
         * Uses the device prefix when the request belongs to a device, the plain message
         * otherwise.
         */
        private static void logDebug(QueueRequest request, String message) {
            if (request instanceof QueueRequestDevice) {
                logDebug(((QueueRequestDevice) request).getDevice().mGattHelper, message);
            } else
                logDebug(message);
        }

        private static void logDebug(String message) {
            Log.d(TAG, message);
        }

        private static void logDebug(GattHelper device, String message) {
            Log.d(TAG, String.format("%s: %s", device.getDevice().getLogPrefix(), message));
        }

        /**
         * Takes no lock itself; a caller must hold mSyncRoot.
         */
        private static void addQueueRequest(QueueRequest request) {
            if (mPendingRequest == null) {
                mPendingRequest = request;

                mHandler.post(request);
            } else {
                mRequests.add(request);
            }
        }

        /**
         * Removes the first queued match only; the running request is not touched, and
         * DisconnectRequest never matches because its contains(device, name) returns false.
         */
        public static boolean removeRequest(BluetoothLeDevice device, String name) {
            synchronized (mSyncRoot) {
                for (QueueRequest request : mRequests) {
                    if (request.contains(device, name)) {
                        mRequests.remove(request);
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Base of every queue entry. Priority and a global creation order decide run order; the
         * contains methods serve duplicate checks and per-device cleanup.
         */
        private abstract static class QueueRequest implements Runnable {
            public static final int HIGHES_PRIORITY = 3;
            public static final int HIGHT_PRIORITY = 2;
            public static final int NORMAL = 1;
            public static final int LOW = 0;

            /**
             * Shared counter, so order reflects creation time across all devices; a request
             * created earlier but added later still ranks ahead of newer ones of equal priority.
             */
            private static final AtomicInteger ORDER_SEQ = new AtomicInteger(0);

            private final int mOrder = ORDER_SEQ.incrementAndGet();

            public QueueRequest() {
            }

            public int getOrder() {
                return mOrder;
            }

            public abstract int getPriority();

            public abstract String getName();

            public abstract boolean contains(BluetoothLeDevice device, String name);

            public abstract boolean contains(BluetoothLeDevice device);
        }

        /**
         * Binds a request to one device; both contains checks compare the device by identity, and
         * the name check uses getName.
         */
        private abstract static class QueueRequestDevice extends QueueRequest {
            private final BluetoothLeDevice mDevice;

            public QueueRequestDevice(BluetoothLeDevice device) {
                Check.Argument.isNotNull(device, "device");

                mDevice = device;
            }

            public BluetoothLeDevice getDevice() {
                return mDevice;
            }

            @Override
            public boolean contains(BluetoothLeDevice device, String name) {
                return getDevice() == device && getName().equals(name);
            }

            @Override
            public boolean contains(BluetoothLeDevice device) {
                return mDevice == device;
            }
        }

        /**
         * Starts a connection with priority 2, equal to discovery and disconnect, so these run in
         * creation order among themselves.
         */
        private static class ConnectRequest extends QueueRequestDevice {
            public ConnectRequest(BluetoothLeDevice device) {
                super(device);
            }

            @Override
            public int getPriority() {
                return HIGHT_PRIORITY;
            }

            @Override
            public String getName() {
                return String.format("connect (%s)", getDevice().getName());
            }

            /**
             * The queue slot stays held after connectGatt returns. It is released from
             * onConnectionStateChange on CONNECTED, or by removeAllRequests when the link drops.
             * Only the mIsAble path, a null connectGatt result and the exception path release it
             * here. Scanning is paused
             * around connectGatt and resumed on every path.
             */
            @Override
            public void run() {
                BluetoothLeDevice btLeDevice = getDevice();
                BluetoothDevice bluetoothDevice = btLeDevice.mDevice;

                mDeviceScanner.stopScanning();

                // STATE_CONNECTING is reported before the mIsAble check, so a device that may not
                // connect still passes through it briefly.
                btLeDevice.setState(STATE_CONNECTING);

                try {
                    if (!btLeDevice.mIsAble) {
                        btLeDevice.setState(STATE_DISCONNECTED);
                        GattScheduler.dequeueRequest();
                    } else {
                        // autoConnect false requests a direct connection; progress is reported to
                        // mGattHelper.onConnectionStateChange, which later frees this slot.
                        BluetoothGatt gatt = bluetoothDevice.connectGatt(btLeDevice.mContext, false, btLeDevice.mGattHelper);

                        if (gatt == null) {
                            btLeDevice.setState(STATE_DISCONNECTED);
                            GattScheduler.dequeueRequest();
                        } else if (btLeDevice.requiresCharacteristicRefreshBeforeConnect())
                            btLeDevice.mGattHelper.refreshServicesCache(gatt);
                    }

                } catch (Exception e) {
                    btLeDevice.logException(e);
                    GattScheduler.dequeueRequest();
                }

                mDeviceScanner.startScanning();
            }
        }

        /**
         * Disconnect entry with priority 2 (HIGHES_PRIORITY - 1). Its contains(device, name)
         * returns false, so duplicate checks and removeRequest skip it, while removeAllRequests
         * still finds it by device.
         */
        private static class DisconnectRequest extends QueueRequestDevice {
            public DisconnectRequest(BluetoothLeDevice device) {
                super(device);
            }

            @Override
            public int getPriority() {
                return HIGHES_PRIORITY - 1;
            }

            @Override
            public String getName() {
                return String.format("disconnect (%s)", getDevice().getName());
            }

            @Override
            public boolean contains(BluetoothLeDevice device, String name) {
                return false;
            }

            @Override
            public void run() {
                try {
                    BluetoothLeDevice btLeDevice = getDevice();
                    BluetoothDevice bluetoothDevice = btLeDevice.mDevice;

                    // Only a live handle in a connected-side state is disconnected; otherwise the
                    // request just frees the slot.
                    if(btLeDevice.mGattHelper.mGatt != null &&
                            btLeDevice.getState() != STATE_DISCONNECTING &&
                            btLeDevice.getState() != STATE_DISCONNECTED) {
                        btLeDevice.setState(STATE_DISCONNECTING);

                        btLeDevice.logDebug(String.format("disconnect(%s)", getName()));
                        btLeDevice.mGattHelper.mGatt.disconnect();
                    }

                    // The slot is freed without waiting for the disconnect callback; the final
                    // STATE_DISCONNECTED arrives later through onConnectionStateChange.
                    GattScheduler.dequeueRequest();

                    Log.i("BL","disconnect");
                } catch (Exception e) {
                    getDevice().logException(e);
                    GattScheduler.dequeueRequest();
                }
            }
        }

        /**
         * Wraps a named runnable with an explicit priority; the runnable itself must call
         * dequeueRequest directly or through a later callback.
         */
        private static class OldQueueRequest extends QueueRequestDevice {
            private final String mName;
            private final Runnable mRunnable;

            private final int mPriority;

            public OldQueueRequest(BluetoothLeDevice device, String name, Runnable runnable, int priority) {
                super(device);

                if (name == null)
                    throw new IllegalArgumentException("name is missing.");

                if (runnable == null)
                    throw new IllegalArgumentException("runnable is missing.");

                mName = name;
                mRunnable = runnable;
                mPriority = priority;
            }

            @Override
            public int getPriority() {
                return mPriority;
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public void run() {
                mRunnable.run();
            }
        }
    }

    /**
     * Only the characteristic with this one UUID, and only when it offers write-without-response,
     * is switched to that write type.
     */
    private boolean isNeedToBeWriteNoResponse(BluetoothGattCharacteristic ch){
        boolean isNeedTo = false;

        if(ch.getUuid().equals(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12"))){
            isNeedTo = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        }

        return isNeedTo;
    }

    /**
     * Default handling returns true so the caller tears the connection down, releases this
     * device's slot and reports disconnected. A subclass that returns false lets the new state be
     * processed normally.
     */
    protected boolean onConnectionStateError(BluetoothGatt gatt, int newState, int status){
        logDebug("onConnectionStateError.");

        return true;
    }

    /**
     * Hook: when it returns true, a successful discovery ends in STATE_CHECKING_PAIRING instead of
     * STATE_CONNECTED.
     */
    protected boolean checkParing(){
        return false;
    }


    /**
     * Uses the public createBond on KitKat and newer, and the reflective call on older releases.
     */
    public boolean createBond() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = mDevice.createBond();
        } else {
            result = createBondHidden();
        }
        return result;
    }

    /**
     * Calls removeBond through reflection; returns false when the call cannot be made or throws.
     */
    public boolean unBondDevice(){
        Method m = null;
        boolean b = false;
        try {
            m = mDevice.getClass().getMethod("removeBond", (Class[]) null);
            b = (Boolean) m.invoke(mDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Calls createBond through reflection and prints the stack trace if that fails.
     */
    public boolean createBondHidden() {
        try {
            Method method = mDevice.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(mDevice, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Number of services found by the last successful discovery; stays at its old value after a
     * disconnect.
     */
    private int mCountService;
    public int countService(){
        return mCountService;
    }
    public void setCountService(int countService){
        mCountService = countService;
    }
}
