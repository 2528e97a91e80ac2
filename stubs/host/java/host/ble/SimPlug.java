/*
 * Stands in for a real smart plug with motion, temperature and humidity sensors (devices.smartplug.
 * SmartPlug): relay, modes, time slots by mode, comfort/eco temperatures, gradient, motion
 * duration, the day's hourly temperatures and ten-minute motion flags. A plug whose image update
 * broke off stays in its update image: five services, name "Img Identify", no status, no bond
 * needed, until an image arrives in full.
 */
package host.ble;

import java.util.Calendar;
import java.util.UUID;

public class SimPlug extends SimPlugBase {
    static final UUID TEMPERATURE_HISTORY = a8("fc01");
    static final UUID MOTION_HISTORY = a8("fc02");
    static final UUID TIME_SLOTS_SELECT = a8("fe03");
    static final UUID TARGET_TEMPERATURE = a8("fe05");
    static final UUID MOTION_DURATION = a8("fe07");
    static final UUID USE_GRADIENT = a8("fe09");
    static final UUID MINIMUM_TEMPERATURE = a8("fe0a");
    static final UUID MOTION = a8("ff01");
    static final UUID HUMIDITY = a8("ff02");
    static final UUID TEMPERATURE = a8("ff03");
    static final UUID TEMPERATURE_FILTERED = a8("ff05");
    private static final String UPDATE_IMAGE_NAME = "Img Identify";

    private float mTemperature = 21.5f;
    private int mHumidity = 45;
    private boolean mMotion;
    /** By hour of day, whole degrees. */
    private final byte[] mTemperatureHistory = new byte[24];
    /** 144 ten-minute slots of the day, one bit each. */
    private final byte[] mMotionHistory = new byte[18];
    private boolean mUpdateImage;

    public SimPlug(String name, String address) {
        super("plug", 0x02, name, address);
        mValues.put(TARGET_TEMPERATURE, le16(220));
        mValues.put(MINIMUM_TEMPERATURE, le16(180));
        mValues.put(MOTION_DURATION, le16(298));
        mValues.put(USE_GRADIENT, bytes(0));
        for (int h = 0; h < 24; h++) {
            mTemperatureHistory[h] = (byte) (Math.round(mTemperature) + h % 5 - 2);
        }
        for (int i = 0; i < mMotionHistory.length; i++) {
            mMotionHistory[i] = (byte) (i >= 7 && i <= 14 ? 0x31 << (i % 3) : 0);
        }
    }

    @Override
    protected void describe() {
        describeStandard();
        if (mUpdateImage) {
            service(std("1801"));
            chr(std("2a05"), N);
            describeOad();
            service(a8("fd00"));
            chr(NAME, R | W);
            chr(LOCAL_TIME, R | W);
            return;
        }
        describeOad();
        service(a8("fc00"));
        chr(TEMPERATURE_HISTORY, R);
        chr(MOTION_HISTORY, R);
        chr(a8("fc03"), R | W);
        service(a8("fd00"));
        chr(NAME, R | W);
        chr(LOCAL_TIME, R | W);
        service(a8("fe00"));
        chr(MODE, R | W);
        chr(TIME_SLOTS, R | W);
        chr(TIME_SLOTS_SELECT, R | W);
        chr(TARGET_TEMPERATURE, R | W);
        chr(a8("fe06"), R | W);
        chr(MOTION_DURATION, R | W);
        chr(a8("fe08"), R | W);
        chr(USE_GRADIENT, R | W);
        chr(MINIMUM_TEMPERATURE, R | W);
        chr(a8("fe0b"), R | W);
        chr(a8("fe0c"), R);
        service(a8("ff00"));
        chr(MOTION, R);
        chr(HUMIDITY, R);
        chr(TEMPERATURE, R);
        chr(RELAY, R | W);
        chr(TEMPERATURE_FILTERED, R);
    }

    @Override
    protected byte[] status() {
        if (mUpdateImage) {
            return new byte[0];
        }
        byte[] temperature = le16(Math.round(mTemperature * 10));
        return bytes(0x03, flag(RELAY), 0x00, temperature[0], temperature[1], 0x0A, flag(MODE),
                0x02, mHumidity, 0x01, mMotion ? 1 : 0);
    }

    @Override
    protected boolean requiresBond() {
        return !mUpdateImage;
    }

    @Override
    protected void tick(int ticks) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        mTemperatureHistory[hour] = (byte) Math.round(mTemperature);
        if (mMotion) {
            int slot = hour * 6 + now.get(Calendar.MINUTE) / 10;
            mMotionHistory[slot / 8] |= 1 << (slot % 8);
        }
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(NAME) && mUpdateImage) {
            return UPDATE_IMAGE_NAME.getBytes();
        } else if (uuid.equals(TEMPERATURE) || uuid.equals(TEMPERATURE_FILTERED)) {
            return le16(Math.round(mTemperature * 10));
        } else if (uuid.equals(HUMIDITY)) {
            return bytes(mHumidity);
        } else if (uuid.equals(MOTION)) {
            return bytes(mMotion ? 1 : 0);
        } else if (uuid.equals(TEMPERATURE_HISTORY)) {
            tick(0);
            return mTemperatureHistory.clone();
        } else if (uuid.equals(MOTION_HISTORY)) {
            tick(0);
            return mMotionHistory.clone();
        } else if (uuid.equals(TIME_SLOTS_SELECT)) {
            return bytes(mTimeSlotsMode);
        }
        return super.read(uuid);
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(TIME_SLOTS_SELECT)) {
            mTimeSlotsMode = value[0] & 0xFF;
        } else if (!(uuid.equals(NAME) && mUpdateImage)) {
            super.write(uuid, value);
        }
    }

    @Override
    protected void onUpdated() {
        mUpdateImage = false;
    }

    @Override
    protected void onUpdateInterrupted() {
        mUpdateImage = true;
    }

    public boolean isInUpdateImage() {
        return mUpdateImage;
    }

    public void setUpdateImage(boolean updateImage) {
        mUpdateImage = updateImage;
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

    public boolean isMotion() {
        return mMotion;
    }

    public void setMotion(boolean motion) {
        mMotion = motion;
    }

    /** Comfort temperature in degrees. */
    public float getTargetTemperature() {
        return (short) u16(mValues.get(TARGET_TEMPERATURE), 0) / 10f;
    }

    /** Eco temperature in degrees. */
    public float getMinimumTemperature() {
        return (short) u16(mValues.get(MINIMUM_TEMPERATURE), 0) / 10f;
    }

    public boolean isUseGradient() {
        return flag(USE_GRADIENT) != 0;
    }

    /** Motion duration as the app writes it. */
    public int getMotionDuration() {
        return u16(mValues.get(MOTION_DURATION), 0);
    }

    public byte[] getTemperatureHistory() {
        return mTemperatureHistory.clone();
    }

    public byte[] getMotionHistory() {
        return mMotionHistory.clone();
    }
}
