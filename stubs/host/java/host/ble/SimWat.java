/*
 * Stands in for a real energy-metering plug (devices.smartwat.SmartWat): relay, mode, time slots,
 * the power line status (notified every 2 s and when the relay changes), LED switch, low-rate
 * change times, and the consumption it meters: Wh by hour of day and high/low-rate Wh by day for
 * 30 days, counted from the load while the relay is on.
 */
package host.ble;

import java.util.Calendar;
import java.util.UUID;

public class SimWat extends SimPlugBase {
    static final UUID CONSUMPTION_HISTORY = a8("fc07");
    static final UUID MONTHLY_CONSUMPTION_HISTORY = a8("fc08");
    static final UUID LOW_RATE_TIMES = a8("fe0d");
    static final UUID LED = a8("ff06");
    static final UUID POWER_LINE = a8("ff07");
    private static final int VOLTAGE = 230;
    private static final int FREQUENCY = 50;

    private float mLoad = 60f;
    private double mEnergy;
    private final double[] mHourly = new double[24];
    /** Day 0 is today: {high rate, low rate}. */
    private final double[][] mDaily = new double[30][2];
    private int mHour;
    private int mDay;

    public SimWat(String name, String address) {
        super("wat", 0x0A, name, address);
        mValues.put(LED, bytes(1));
        mValues.put(LOW_RATE_TIMES, bytes(22, 0, 6, 0, 13, 0, 15, 0));
        Calendar now = Calendar.getInstance();
        mHour = now.get(Calendar.HOUR_OF_DAY);
        mDay = now.get(Calendar.DAY_OF_YEAR);
        for (int h = 0; h < 24; h++) {
            mHourly[h] = h == mHour ? 0 : 20 + h * 17 % 45;
        }
        for (int d = 1; d < 30; d++) {
            mDaily[d][0] = 600 + d * 37 % 300;
            mDaily[d][1] = 200 + d * 23 % 100;
            mEnergy += mDaily[d][0] + mDaily[d][1];
        }
    }

    @Override
    protected void describe() {
        describeStandard();
        describeOad();
        service(a8("fc00"));
        chr(CONSUMPTION_HISTORY, R);
        chr(MONTHLY_CONSUMPTION_HISTORY, R);
        service(a8("fd00"));
        chr(NAME, R | W);
        chr(LOCAL_TIME, R | W);
        service(a8("fe00"));
        chr(MODE, R | W);
        chr(TIME_SLOTS, R | W);
        chr(LOW_RATE_TIMES, R | W);
        service(a8("ff00"));
        chr(RELAY, R | W);
        chr(LED, R | W);
        chr(POWER_LINE, R | N);
    }

    @Override
    protected byte[] status() {
        byte[] power = le16(Math.round(getPower() * 10));
        long energy = Math.round(mEnergy);
        return bytes(0x03, flag(RELAY), 0x0A, flag(MODE), 0x0D, power[0], power[1],
                0x0E, (int) energy, (int) (energy >> 8), (int) (energy >> 16), (int) (energy >> 24));
    }

    @Override
    protected void tick(int ticks) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int day = now.get(Calendar.DAY_OF_YEAR);
        if (hour != mHour) {
            mHourly[hour] = 0;
            mHour = hour;
        }
        if (day != mDay) {
            System.arraycopy(mDaily, 0, mDaily, 1, 29);
            mDaily[0] = new double[2];
            mDay = day;
        }
        double wh = getPower() * ADVERTISING_INTERVAL / 3600000.0;
        mEnergy += wh;
        mHourly[hour] += wh;
        mDaily[0][isLowRate(now) ? 1 : 0] += wh;
        if (ticks % 4 == 0) {
            notifyValue(POWER_LINE);
        }
    }

    private boolean isLowRate(Calendar now) {
        byte[] t = mValues.get(LOW_RATE_TIMES);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return within(minute, t[0] * 60 + t[1], t[2] * 60 + t[3]) || within(minute, t[4] * 60 + t[5], t[6] * 60 + t[7]);
    }

    private static boolean within(int minute, int begin, int end) {
        return begin <= end ? minute >= begin && minute < end : minute >= begin || minute < end;
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(POWER_LINE)) {
            byte[] power = le16(Math.round(getPower() * 10));
            byte[] current = le16(Math.round(getPower() * 1000 / VOLTAGE));
            return bytes(flag(RELAY), power[0], power[1], VOLTAGE, current[0], current[1], FREQUENCY);
        } else if (uuid.equals(CONSUMPTION_HISTORY)) {
            byte[] result = new byte[48];
            for (int h = 0; h < 24; h++) {
                System.arraycopy(le16((int) Math.round(mHourly[h])), 0, result, h * 2, 2);
            }
            return result;
        } else if (uuid.equals(MONTHLY_CONSUMPTION_HISTORY)) {
            byte[] result = new byte[120];
            for (int d = 0; d < 30; d++) {
                System.arraycopy(le16((int) Math.round(mDaily[d][0])), 0, result, d * 4, 2);
                System.arraycopy(le16((int) Math.round(mDaily[d][1])), 0, result, d * 4 + 2, 2);
            }
            return result;
        }
        return super.read(uuid);
    }

    @Override
    protected void onRelayChanged() {
        super.onRelayChanged();
        notifyValue(POWER_LINE);
    }

    /** Watts drawn now: the load while the relay is on. */
    public float getPower() {
        return isRelayOn() ? mLoad : 0f;
    }

    /** What is plugged in draws this many watts while the relay is on. */
    public void setLoad(float watts) {
        mLoad = watts;
    }

    public double getEnergy() {
        return mEnergy;
    }

    public boolean isLedOn() {
        return flag(LED) != 0;
    }

    /** begin F hour, minute, end F hour, minute, begin S..., end S... */
    public byte[] getLowRateTimes() {
        return mValues.get(LOW_RATE_TIMES).clone();
    }
}
