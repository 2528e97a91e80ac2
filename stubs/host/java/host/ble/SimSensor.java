/*
 * Stands in for a real door sensor or motion sensor (devices.smartsensor.SmartDoor, SmartMotion):
 * open/motion state and battery in its advertisements, the pair characteristic the pairing check
 * writes, its name and clock, and seven days of ten-minute history: the app writes a day (0 today
 * .. 6) to the history characteristic and the sensor notifies that day's flags, after a day byte;
 * while today is the day asked, a new event notifies today's flags again.
 */
package host.ble;

import java.util.Calendar;
import java.util.UUID;

public class SimSensor extends SimulatedDevice {
    static final UUID PAIR = a8("ffe2");

    private final boolean mDoor;
    private final UUID mHistory;
    private boolean mActive;
    private int mBattery = 93;
    /** Day 0 is today: 144 ten-minute slots, one bit each. */
    private final byte[][] mDays = new byte[7][18];
    private int mDay;

    public SimSensor(String name, String address, boolean door) {
        super(door ? "door" : "motion", door ? 0x08 : 0x09, name, address, 100);
        mDoor = door;
        mHistory = door ? a8("fc06") : a8("fc05");
        mValues.put(PAIR, bytes(1));
        for (int d = 1; d < 7; d++) {
            for (int i = 6; i < 16; i += 1 + d % 3) {
                mDays[d][i] = (byte) (0x11 << d % 4);
            }
        }
    }

    @Override
    protected void describe() {
        describeStandard();
        describeOad();
        service(a8("fc00"));
        chr(mHistory, R | W | N);
        service(a8("fd00"));
        chr(NAME, R | W);
        chr(LOCAL_TIME, R | W);
        service(a8("ffe0"));
        chr(PAIR, R | W);
    }

    @Override
    protected byte[] status() {
        return bytes(mDoor ? 0x0C : 0x01, mActive ? 1 : 0, 0x06, mBattery);
    }

    @Override
    protected void tick(int ticks) {
        if (mActive) {
            Calendar now = Calendar.getInstance();
            int slot = now.get(Calendar.HOUR_OF_DAY) * 6 + now.get(Calendar.MINUTE) / 10;
            byte flags = mDays[0][slot / 8];
            mDays[0][slot / 8] |= 1 << (slot % 8);
            if (flags != mDays[0][slot / 8] && mDay == 0) {
                // a new event: a phone following today's history is told at once
                notifyValue(mHistory);
            }
        }
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(mHistory)) {
            byte[] result = new byte[19];
            result[0] = (byte) mDay;
            System.arraycopy(mDays[mDay], 0, result, 1, 18);
            return result;
        }
        return super.read(uuid);
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(mHistory)) {
            mDay = Math.max(0, Math.min(6, value[0]));
            notifyValue(mHistory);
        } else {
            super.write(uuid, value);
        }
    }

    public boolean isDoor() {
        return mDoor;
    }

    /** Door open, or motion seen. */
    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
        tick(0);
    }

    public int getBattery() {
        return mBattery;
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }

    /** The day's 18 bytes of ten-minute flags, day 0 today. */
    public byte[] getHistory(int day) {
        return mDays[day].clone();
    }
}
