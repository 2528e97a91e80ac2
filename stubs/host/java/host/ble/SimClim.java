/*
 * Stands in for a real climate sensor (devices.smartclim.SmartClim): temperature, humidity and
 * battery on one characteristic, a week of hourly history read as a chain (temperature info,
 * data chunks, humidity info, data chunks; samples raw as the sensor gives them, hours without a
 * reading 0), its name, and the reboot into its image-update mode
 * (no reboot characteristic there) that it leaves once a new image arrives in full.
 */
package host.ble;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class SimClim extends SimulatedDevice {
    static final UUID IMAGE_REBOOT = a8("ffc3");
    static final UUID NAME_CHANGE = a8("fb13");
    static final UUID TEMPERATURE_INFO = a8("fb40");
    static final UUID HUMIDITY_INFO = a8("fb41");
    static final UUID HISTORY = a8("fb42");
    static final UUID TEMPERATURE_HUMIDITY = a8("fb43");
    private static final int HOURS = 168;
    private static final int CHUNK = 20;

    private float mTemperature = 21.0f;
    private int mHumidity = 48;
    private int mBattery = 87;
    private int mPressure = 1013;
    private boolean mImageMode;
    /** Index 0 is the newest hour. */
    private final float[] mTemperatureHistory = new float[HOURS];
    private final int[] mHumidityHistory = new int[HOURS];
    private byte[] mSeries = new byte[0];
    private int mCursor;

    public SimClim(String name, String address) {
        super("clim", 0x05, name, address, 10);
        for (int h = 0; h < HOURS; h++) {
            mTemperatureHistory[h] = mTemperature + (h % 24 - 12) / 4f;
            mHumidityHistory[h] = mHumidity + h % 7 - 3;
        }
    }

    @Override
    protected UUID oadService() {
        return a8("ffc0");
    }

    @Override
    protected UUID oadIdentity() {
        return a8("ffc1");
    }

    @Override
    protected UUID oadBlock() {
        return a8("ffc2");
    }

    @Override
    protected void describe() {
        describeStandard();
        describeOad();
        if (!mImageMode) {
            chr(IMAGE_REBOOT, W);
        }
        service(a8("fb00"));
        chr(NAME_CHANGE, R | W);
        chr(TEMPERATURE_INFO, R);
        chr(HUMIDITY_INFO, R);
        chr(HISTORY, R);
        chr(TEMPERATURE_HUMIDITY, R);
    }

    @Override
    protected byte[] status() {
        byte[] temperature = le16(Math.round(mTemperature * 10));
        byte[] pressure = le16(mPressure);
        return bytes(0x00, temperature[0], temperature[1], 0x02, mHumidity, 0x07, pressure[0], pressure[1], 0x06, mBattery);
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(TEMPERATURE_HUMIDITY)) {
            byte[] temperature = le16(Math.round(mTemperature * 10));
            return bytes(0, temperature[0], temperature[1], 0, mHumidity, 0, 0, 0, 0, mBattery);
        } else if (uuid.equals(TEMPERATURE_INFO) || uuid.equals(HUMIDITY_INFO)) {
            boolean temperature = uuid.equals(TEMPERATURE_INFO);
            mHumidityHistory[0] = mHumidity;
            mTemperatureHistory[0] = mTemperature;
            mSeries = new byte[HOURS * 2];
            for (int h = 0; h < HOURS; h++) {
                int sample = temperatureSample(mTemperatureHistory[h]);
                if (!temperature) {
                    sample = humiditySample(mHumidityHistory[h], sample);
                }
                System.arraycopy(le16(sample), 0, mSeries, h * 2, 2);
            }
            mCursor = 0;
            return le16(mSeries.length);
        } else if (uuid.equals(HISTORY)) {
            byte[] chunk = Arrays.copyOfRange(mSeries, Math.min(mCursor, mSeries.length), Math.min(mCursor + CHUNK, mSeries.length));
            mCursor += CHUNK;
            return chunk;
        } else if (uuid.equals(NAME_CHANGE)) {
            return mName.getBytes(StandardCharsets.UTF_8);
        }
        return super.read(uuid);
    }

    /** Raw history sample of a temperature: (t + 50) * 32; 0 where the hour has no reading (NaN). */
    private static int temperatureSample(float temperature) {
        return Float.isNaN(temperature) ? 0 : Math.round((temperature + 50) * 32);
    }

    /**
     * Raw history sample of a relative humidity as the sensor reports it: the app reads raw / 16 - 24,
     * corrects it by a square polynomial and then for the hour's temperature (15..50 degrees); this
     * undoes both for the temperature the app reads from the temperature sample.
     */
    private static int humiditySample(int humidity, int temperatureSample) {
        if (temperatureSample == 0) {
            return 0;
        }
        float temperature = Math.round((temperatureSample / 32f - 50) * 10) / 10f;
        double linear = humidity;
        if (temperature >= 15 && temperature <= 50) {
            linear = (humidity - (temperature - 30) * 0.1973) / (1 + (temperature - 30) * 0.00237);
        }
        // linear = 0.00393 r^2 + 0.5992 r + 4.7844
        double r = (-0.5992 + Math.sqrt(0.5992 * 0.5992 + 4 * 0.00393 * (linear - 4.7844))) / (2 * 0.00393);
        return (int) Math.round((r + 24) * 16);
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(NAME_CHANGE)) {
            mName = text(value);
        } else if (uuid.equals(IMAGE_REBOOT)) {
            mImageMode = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reboot();
                }
            }, 200);
        } else {
            super.write(uuid, value);
        }
    }

    @Override
    protected void onUpdated() {
        mImageMode = false;
    }

    public boolean isInImageMode() {
        return mImageMode;
    }

    public float getTemperature() {
        return mTemperature;
    }

    public void setTemperature(float temperature) {
        mTemperature = temperature;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int humidity) {
        mHumidity = humidity;
    }

    public int getBattery() {
        return mBattery;
    }

    /** The sensor recorded nothing from hoursAgo to (not including) untilHoursAgo: those samples read 0. */
    public void dropHistory(int hoursAgo, int untilHoursAgo) {
        for (int h = hoursAgo; h < untilHoursAgo; h++) {
            mTemperatureHistory[h] = Float.NaN;
        }
    }

    public void setBattery(int battery) {
        mBattery = battery;
    }
}
