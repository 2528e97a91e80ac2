/*
 * Stands in for a real Bluetooth LE smart-home device near the phone, and for the part of the
 * phone's Bluetooth stack that carries its GATT link. Written from what the app's device classes
 * (devices.*, pl.zalbeno.bluetoothle) read, write and subscribe to, and from what the
 * advertisement reader (advertiments/reader) parses.
 *
 * The device advertises every ADVERTISING_INTERVAL ms of app time to every LeScanCallback the
 * adapter holds: flags, manufacturer data 0D 00 <type> followed by its live status as code/value
 * pairs (pairing mode: type | 0x80 and the 7 letters the device classes expect), and its name.
 * When the app calls connectGatt the device takes the new BluetoothGatt (Robolectric's
 * ShadowBluetoothGatt) over: it offers its services, and answers connection, discovery, reads,
 * writes, descriptor writes and RSSI reads from its own state, each answer posted on the main
 * looper like a binder callback. A kind of device is a subclass: it lists its services in
 * describe(), its status pairs in status(), and reads or writes what is not a plain value.
 *
 * Shared here: plain values kept as bytes (what the app writes is what it reads back), the name,
 * the clock, bonding and pairing mode, and the firmware image update (image header on the
 * identity characteristic, block requests notified on the block characteristic).
 */
package host.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class SimulatedDevice {
    protected static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    protected static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    protected static final int WNR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    protected static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public static final int ADVERTISING_INTERVAL = 500;

    static final UUID CCCD = std("2902");
    static final UUID DEVICE_NAME = std("2a00");
    static final UUID MODEL_NUMBER = std("2a24");
    static final UUID FIRMWARE_REVISION = std("2a26");
    static final UUID NAME = a8("fd01");
    static final UUID LOCAL_TIME = a8("fd02");

    /** What the device classes expect after the type byte in pairing mode. */
    private static final byte[] PAIRING_LETTERS = {0x48, 0x4F, 0x4D, 0x45, 0x42, 0x45, 0x45};
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int REBOOT_DELAY = 300;
    private static final int REFUSED_LINK_DROP = 1000;

    private final String mKind;
    private final int mType;
    private final BluetoothDevice mDevice;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Plain characteristic values: written as they come, read back as they are. */
    protected final Map<UUID, byte[]> mValues = new HashMap<UUID, byte[]>();
    private final List<Link> mLinks = new ArrayList<Link>();
    private List<BluetoothGattService> mDescribing;

    protected String mName;
    private boolean mOn;
    private boolean mPairing;
    private boolean mBonded;
    private int mRssi = -58;
    private int mTicks;
    /** Device clock minus phone clock in ms; null until the phone sets the clock. */
    private Long mClockOffset;

    private final int mVersionBase;
    private int mVersion;
    private String mImage = "AAAA";
    private byte[] mNewHeader;
    private int mNextBlock;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mOn) {
                tick(++mTicks);
                checkBond();
                advertise();
                mHandler.postDelayed(this, ADVERTISING_INTERVAL);
            }
        }
    };

    /**
     * @param versionBase how the raw image version splits into major.minor (major = raw / base),
     *                    the way the firmware file names of this kind are read
     */
    protected SimulatedDevice(String kind, int type, String name, String address, int versionBase) {
        mKind = kind;
        mType = type;
        mName = name;
        mVersionBase = versionBase;
        mVersion = versionBase;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                connect(gatt);
            }
        });
    }

    // ---- what a kind of device says ----

    /** Lists the services of the image running now with service() and chr(). */
    protected abstract void describe();

    /** Live status as advertisement code/value pairs. */
    protected abstract byte[] status();

    /** Called every ADVERTISING_INTERVAL ms while switched on. */
    protected void tick(int ticks) {
    }

    protected String model() {
        return mKind;
    }

    protected UUID oadService() {
        return ti("ffc0");
    }

    protected UUID oadIdentity() {
        return ti("ffc1");
    }

    protected UUID oadBlock() {
        return ti("ffc2");
    }

    /** Whether the device's own characteristics need a bonded phone. */
    protected boolean requiresBond() {
        return false;
    }

    /**
     * GATT status of a request on the characteristic. An unbonded phone asking for a protected
     * one is bonded on the spot (Just Works) while the device is in pairing mode, and refused
     * otherwise.
     */
    protected int status(UUID uuid) {
        if (!requiresBond() || !uuid.toString().startsWith("a8b3")
                || mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (mPairing) {
            // the broadcasts follow on the next tick
            ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setBondState(BluetoothDevice.BOND_BONDED);
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
    }

    protected byte[] read(UUID uuid) {
        if (uuid.equals(DEVICE_NAME) || uuid.equals(NAME)) {
            return mName.getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(MODEL_NUMBER)) {
            return model().getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(FIRMWARE_REVISION)) {
            return getFirmwareRevision().getBytes(StandardCharsets.UTF_8);
        } else if (uuid.equals(oadIdentity())) {
            return header();
        } else if (uuid.equals(LOCAL_TIME)) {
            return clock();
        }
        byte[] value = mValues.get(uuid);
        return value != null ? value.clone() : new byte[0];
    }

    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(NAME)) {
            mName = text(value);
        } else if (uuid.equals(oadIdentity())) {
            identityWritten(value);
        } else if (uuid.equals(oadBlock())) {
            blockWritten(value);
        } else if (uuid.equals(LOCAL_TIME)) {
            setClock(value);
        } else {
            mValues.put(uuid, value.clone());
        }
    }

    /** A firmware image was received in full; the device restarts into it. */
    protected void onUpdated() {
    }

    /** The link dropped while an image was coming in. */
    protected void onUpdateInterrupted() {
    }

    protected final void service(UUID uuid) {
        mDescribing.add(new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY));
    }

    protected final void chr(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & N) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        // Robolectric's GATT answers no read of a characteristic without a value.
        characteristic.setValue(new byte[0]);
        mDescribing.get(mDescribing.size() - 1).addCharacteristic(characteristic);
    }

    /** Generic access and device information. */
    protected final void describeStandard() {
        service(std("1800"));
        chr(DEVICE_NAME, R);
        service(std("180a"));
        chr(MODEL_NUMBER, R);
        chr(FIRMWARE_REVISION, R);
    }

    protected final void describeOad() {
        service(oadService());
        chr(oadIdentity(), R | W | WNR | N);
        chr(oadBlock(), W | WNR | N);
    }

    /** Sends the characteristic's current value to every link that enabled its notifications. */
    protected final void notifyValue(UUID uuid) {
        notifyValue(uuid, read(uuid));
    }

    protected final void notifyValue(UUID uuid, byte[] value) {
        for (Link link : new ArrayList<Link>(mLinks)) {
            link.notify(uuid, value);
        }
    }

    // ---- what tests and the host see ----

    public String getKind() {
        return mKind;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mDevice.getAddress();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public boolean isSwitchedOn() {
        return mOn;
    }

    public boolean isPairing() {
        return mPairing;
    }

    public void setPairing(boolean pairing) {
        mPairing = pairing;
    }

    public boolean isBonded() {
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean isConnected() {
        return !mLinks.isEmpty();
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    /** The device clock, or null while the phone has not set it. */
    public Date getClock() {
        return mClockOffset == null ? null : new Date(System.currentTimeMillis() + mClockOffset);
    }

    /** Puts the device clock off the phone's by the given ms (the app rewrites it when over 60 s). */
    public void setClockSkew(long millis) {
        mClockOffset = millis;
    }

    public String getFirmwareRevision() {
        return String.format("V%d.%d.0", mVersion / mVersionBase, mVersion % mVersionBase);
    }

    public void setFirmwareVersion(int major, int minor) {
        mVersion = major * mVersionBase + minor;
    }

    /** The image the device runs: "AAAA" or "BBBB" as its image header names it. */
    public String getImage() {
        return mImage;
    }

    /** The bytes of the last firmware image received (or being received). */
    public byte[] getReceivedFirmware() {
        return mReceived.toByteArray();
    }

    /** A raw characteristic value as the app would read it now. */
    public byte[] value(UUID uuid) {
        return read(uuid);
    }

    void switchOn(boolean pairing) {
        if (pairing) {
            mPairing = true;
        }
        if (!mOn) {
            mOn = true;
            mHandler.post(mTick);
        }
    }

    /** Out of range or powered off: no more advertisements, links drop. */
    public void switchOff() {
        mOn = false;
        mHandler.removeCallbacks(mTick);
        dropLinks();
    }

    /** The device restarts: links drop, it advertises again. */
    protected final void reboot() {
        dropLinks();
    }

    private void dropLinks() {
        for (Link link : new ArrayList<Link>(mLinks)) {
            link.drop();
        }
    }

    // ---- advertising and bonding ----

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isEnabled()) {
            return;
        }
        ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setName(mName);
        byte[] record = scanRecord();
        int rssi = mRssi - mTicks % 4;
        ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(shadow.getLeScanCallbacks())) {
            callback.onLeScan(mDevice, rssi, record.clone());
        }
    }

    /** Advertising data and scan response as Android hands them over: 62 bytes. */
    public byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] data = manufacturerData();
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(name.length, 29);
        out.write(length + 1);
        out.write(length < name.length ? 0x08 : 0x09);
        out.write(name, 0, length);
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    private byte[] manufacturerData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0D);
        out.write(0x00);
        if (mPairing) {
            out.write(mType | 0x80);
            out.write(PAIRING_LETTERS, 0, PAIRING_LETTERS.length);
        } else {
            out.write(mType);
            byte[] status = status();
            out.write(status, 0, status.length);
        }
        return out.toByteArray();
    }

    /**
     * createBond starts a pairing, as on Android (Robolectric bonds at once); on the next tick the
     * device takes it while in pairing mode and refuses it otherwise, and the broadcasts the app
     * listens for follow (bonding, then bonded or none).
     */
    private void checkBond() {
        ShadowBluetoothDevice shadow = Shadow.extract(mDevice);
        int state = mDevice.getBondState();
        if (state == BluetoothDevice.BOND_BONDED && !mBonded && !mPairing) {
            shadow.setBondState(BluetoothDevice.BOND_NONE);
            bondBroadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            bondBroadcast(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        } else if (state == BluetoothDevice.BOND_BONDED && !mBonded) {
            mBonded = true;
            mPairing = false;
            bondBroadcast(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
            bondBroadcast(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
        } else if (state == BluetoothDevice.BOND_NONE && mBonded) {
            mBonded = false;
            bondBroadcast(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        }
        shadow.setCreatedBond(true);
    }

    private void bondBroadcast(int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // ---- clock ----

    private byte[] clock() {
        if (mClockOffset == null) {
            byte[] unset = new byte[12];
            Arrays.fill(unset, (byte) '0');
            return unset;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getClock());
        String digits = String.format("%02d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR) - 2000,
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        return digits.getBytes(StandardCharsets.US_ASCII);
    }

    private void setClock(byte[] value) {
        if (value.length != 12) {
            return;
        }
        int[] field = new int[6];
        for (int i = 0; i < 6; i++) {
            field[i] = (value[2 * i] - '0') * 10 + value[2 * i + 1] - '0';
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(field[0] + 2000, field[1] - 1, field[2], field[3], field[4], field[5]);
        Long was = mClockOffset;
        mClockOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
        SimulatedBle.note(mName + ": clock set (was " + (was == null ? "not set"
                : Math.abs(was / 1000) + " s " + (was < 0 ? "behind" : "ahead")) + ")");
    }

    /** Sets a clock from the phone's hour and minute, as the light's commands carry them. */
    protected final void setClock(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        mClockOffset = calendar.getTimeInMillis() - System.currentTimeMillis();
    }

    // ---- firmware image update ----

    /** Image header: version, length in 4-byte words, image name. */
    private byte[] header() {
        byte[] header = new byte[8];
        header[0] = (byte) mVersion;
        header[1] = (byte) (mVersion >> 8);
        header[2] = 0x00;
        header[3] = 0x10;
        System.arraycopy(mImage.getBytes(StandardCharsets.US_ASCII), 0, header, 4, 4);
        return header;
    }

    private void identityWritten(byte[] value) {
        if (value.length >= 8) {
            // a new image announced: ask for its blocks from the first
            mNewHeader = Arrays.copyOf(value, 8);
            mNextBlock = 0;
            mReceived.reset();
            notifyValue(oadBlock(), le16(0));
        } else {
            // the app asks which image runs
            notifyValue(oadIdentity(), header());
        }
    }

    private void blockWritten(byte[] value) {
        if (mNewHeader == null || value.length < 2) {
            return;
        }
        if (u16(value, 0) != mNextBlock) {
            notifyValue(oadBlock(), le16(mNextBlock));
            return;
        }
        mReceived.write(value, 2, value.length - 2);
        mNextBlock++;
        int expected = u16(mNewHeader, 2) * 4;
        if (expected > 0 && mReceived.size() >= expected) {
            mImage = new String(mNewHeader, 4, 4, StandardCharsets.US_ASCII);
            int version = u16(mNewHeader, 0);
            mNewHeader = null;
            installed(version);
        } else {
            notifyValue(oadBlock(), le16(mNextBlock));
        }
    }

    /** A new image with this raw version is in: the device restarts into it. */
    protected final void installed(int version) {
        mVersion = version;
        onUpdated();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reboot();
            }
        }, REBOOT_DELAY);
    }

    // ---- GATT links ----

    private void connect(final BluetoothGatt gatt) {
        final Link link = new Link(gatt);
        if (!mOn) {
            // nobody answers: the stack gives up after a while
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    link.mApp.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            }, CONNECT_TIMEOUT);
            return;
        }
        mLinks.add(link);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLinks.contains(link) && !link.mShadow.isClosed()) {
                    gatt.connect();
                }
            }
        });
    }

    private void linkClosed(Link link) {
        mLinks.remove(link);
        if (mNewHeader != null && mLinks.isEmpty()) {
            mNewHeader = null;
            onUpdateInterrupted();
        }
    }

    /**
     * One GATT link from the phone. It sits between Robolectric's BluetoothGatt (which calls it at
     * once for each request) and the app's callback, which gets the device's answer posted on the
     * main looper.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final ShadowBluetoothGatt mShadow;
        final BluetoothGattCallback mApp;
        final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
        final Set<UUID> mSubscribed = new HashSet<UUID>();

        Link(BluetoothGatt gatt) {
            mGatt = gatt;
            mShadow = Shadow.extract(gatt);
            mApp = mShadow.getGattCallback();
            mShadow.setGattCallback(this);
            mDescribing = new ArrayList<BluetoothGattService>();
            describe();
            for (BluetoothGattService service : mDescribing) {
                mShadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    mCharacteristics.put(characteristic.getUuid(), characteristic);
                    mShadow.allowCharacteristicNotification(characteristic);
                }
            }
            mDescribing = null;
        }

        void post(Runnable runnable) {
            mHandler.post(runnable);
        }

        void drop() {
            if (!mLinks.contains(this)) {
                return;
            }
            if (mShadow.isConnected()) {
                // answered like a link loss: onConnectionStateChange(DISCONNECTED) below
                mShadow.notifyDisconnection(getAddress());
            } else {
                linkClosed(this);
                post(new Runnable() {
                    @Override
                    public void run() {
                        mApp.onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                    }
                });
            }
        }

        /** An unbonded phone asked for what needs a bond: the device ends the link soon after. */
        void refused(int status) {
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            drop();
                        }
                    }
                }, REFUSED_LINK_DROP);
            }
        }

        void notify(UUID uuid, final byte[] value) {
            final BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
            if (characteristic != null && mSubscribed.contains(uuid) && !mShadow.isClosed()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        characteristic.setValue(value);
                        mApp.onCharacteristicChanged(mGatt, characteristic);
                    }
                });
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!requiresBond()) {
                    mPairing = false;
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkClosed(this);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mApp.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    mApp.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int ignored) {
            UUID uuid = characteristic.getUuid();
            int answer = status(uuid);
            byte[] read = null;
            try {
                read = answer == BluetoothGatt.GATT_SUCCESS ? read(uuid) : null;
            } catch (RuntimeException e) {
                // a device fault answers the request with an error, it does not reach the phone
                e.printStackTrace();
                answer = BluetoothGatt.GATT_FAILURE;
            }
            final int status = answer;
            final byte[] value = read;
            refused(status);
            post(new Runnable() {
                @Override
                public void run() {
                    if (value != null) {
                        characteristic.setValue(value);
                    }
                    mApp.onCharacteristicRead(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int ignored) {
            UUID uuid = characteristic.getUuid();
            final int status = status(uuid);
            byte[] value = characteristic.getValue();
            refused(status);
            post(new Runnable() {
                @Override
                public void run() {
                    mApp.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
            // applied after the answer is posted, so what the write causes arrives after it
            try {
                if (status == BluetoothGatt.GATT_SUCCESS && value != null) {
                    write(uuid, value);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            byte[] value = descriptor.getValue();
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (value != null && value.length > 0 && value[0] != 0) {
                mSubscribed.add(uuid);
            } else {
                mSubscribed.remove(uuid);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    mApp.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int ignored, int status) {
            final int rssi = mRssi;
            post(new Runnable() {
                @Override
                public void run() {
                    mApp.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
                }
            });
        }
    }

    // ---- helpers ----

    static UUID a8(String short16) {
        return UUID.fromString("a8b3" + short16 + "-4834-4051-89d0-3de95cddd318");
    }

    static UUID std(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    static UUID ti(String short16) {
        return UUID.fromString("f000" + short16 + "-0451-4000-b000-000000000000");
    }

    static int u16(byte[] value, int offset) {
        return (value[offset] & 0xFF) | (value[offset + 1] & 0xFF) << 8;
    }

    static byte[] le16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /** A written name without the zero padding the app adds. */
    static String text(byte[] value) {
        int length = value.length;
        while (length > 0 && value[length - 1] == 0) {
            length--;
        }
        return new String(value, 0, length, StandardCharsets.UTF_8);
    }

    protected int flag(UUID uuid) {
        byte[] value = mValues.get(uuid);
        return value == null || value.length == 0 ? 0 : value[0] & 0xFF;
    }
}
