/*
 * Stands in for what a real smart plug and a real energy-metering plug share (devices.smartplug.
 * SmartBasePlug, devices.smartbaseplug.SmartPairingDevice, devices.TimeSlotsType): relay (without
 * notify: a phone that follows it polls it, and has its first value at once), profile mode, name,
 * clock, and the time slot tables, one a mode. Their own
 * characteristics answer only a bonded phone; bonding works while the plug is in pairing mode.
 */
package host.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class SimPlugBase extends SimulatedDevice {
    static final UUID MODE = a8("fe01");
    static final UUID TIME_SLOTS = a8("fe02");
    static final UUID RELAY = a8("ff04");

    /** Slot tables by mode: count, then 4 bytes a slot (start, days, end, days). */
    private final Map<Integer, byte[]> mTimeSlots = new HashMap<Integer, byte[]>();
    /** The table the time slots characteristic shows; the app's time slot screens use mode 2. */
    protected int mTimeSlotsMode = 2;

    protected SimPlugBase(String kind, int type, String name, String address) {
        super(kind, type, name, address, 100);
        mValues.put(RELAY, bytes(0));
        mValues.put(MODE, bytes(0));
    }

    @Override
    protected boolean requiresBond() {
        return true;
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(TIME_SLOTS)) {
            byte[] table = mTimeSlots.containsKey(mTimeSlotsMode) ? mTimeSlots.get(mTimeSlotsMode) : bytes(0);
            byte[] result = new byte[table.length + 1];
            result[0] = (byte) mTimeSlotsMode;
            System.arraycopy(table, 0, result, 1, table.length);
            return result;
        }
        return super.read(uuid);
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(TIME_SLOTS)) {
            int count = Math.min(value[1] & 0xFF, (value.length - 2) / 4);
            mTimeSlotsMode = value[0] & 0xFF;
            byte[] table = Arrays.copyOfRange(value, 1, 2 + count * 4);
            table[0] = (byte) count;
            mTimeSlots.put(mTimeSlotsMode, table);
        } else {
            super.write(uuid, value);
            if (uuid.equals(RELAY)) {
                onRelayChanged();
            }
        }
    }

    protected void onRelayChanged() {
        notifyValue(RELAY);
    }

    public boolean isRelayOn() {
        return flag(RELAY) != 0;
    }

    /** The relay switched at the plug itself (its button, a timer). */
    public void setRelay(boolean on) {
        mValues.put(RELAY, bytes(on ? 1 : 0));
        onRelayChanged();
    }

    /** 0 manual, 1 motion, 2 time, 3 temperature. */
    public int getMode() {
        return flag(MODE);
    }

    /** The slots of a mode, each {from hour, from minute, to hour, to minute, days of week}. */
    public List<int[]> getTimeSlots(int mode) {
        List<int[]> result = new ArrayList<int[]>();
        byte[] table = mTimeSlots.get(mode);
        for (int i = 0; table != null && i < (table[0] & 0xFF); i++) {
            int from = table[1 + i * 4] & 0xFF;
            int to = table[3 + i * 4] & 0xFF;
            result.add(new int[]{from / 6, from % 6 * 10, to / 6, to % 6 * 10, table[2 + i * 4] & 0x7F});
        }
        return result;
    }

    /** The slots of a mode set at the device, each {from hour, from minute, to hour, to minute, days of week}. */
    public void setTimeSlots(int mode, List<int[]> slots) {
        byte[] table = new byte[1 + slots.size() * 4];
        table[0] = (byte) slots.size();
        for (int i = 0; i < slots.size(); i++) {
            int[] slot = slots.get(i);
            table[1 + i * 4] = (byte) (slot[0] * 6 + slot[1] / 10);
            table[2 + i * 4] = (byte) (slot[4] | 0x80);
            table[3 + i * 4] = (byte) (slot[2] * 6 + slot[3] / 10);
            table[4 + i * 4] = (byte) (slot[4] | 0x80);
        }
        mTimeSlots.put(mode, table);
    }
}
