/*
 * Stands in for a real smart light bulb (devices.smartlite.SmartLite), first or second version: it
 * takes the 0x55 command frames written to its settings characteristic (on/off, brightness,
 * colour temperature, white, colour, wake-up, timer, sleep, preset, colour sequence, transition,
 * name) and shows the result on its read-settings characteristic and in its advertisements. The
 * second version also has the control mode (timer while a wake-up or timer is set, else manual)
 * and takes image packets on its second update characteristic.
 */
package host.ble;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SimLite extends SimulatedDevice {
    static final UUID SETTINGS = a8("fff1");
    static final UUID READ_SETTINGS = a8("fff2");
    static final UUID MODE = a8("fe01");
    static final UUID SECOND_UPDATE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");

    private final boolean mSecond;
    private boolean mLight = true;
    private boolean mWhite = true;
    private int mBrightness = 9;
    private int mCct = 5;
    private int mColor = Color.rgb(255, 255, 255);
    private boolean mWakeUp;
    private int mWakeUpHour;
    private int mWakeUpMinute;
    /** on hour, on minute, off hour, off minute; all 0 without a timer */
    private final int[] mTimer = new int[4];
    private boolean mSleep;
    private int mPreset = -1;
    private int[] mSequence = new int[0];
    private int mTransition;
    private int mPeriod;
    private final ByteArrayOutputStream mSecondImage = new ByteArrayOutputStream();
    private int mSecondPackets;

    public SimLite(String name, String address, boolean second) {
        super(second ? "lite2" : "lite", 0x06, name, address, 10);
        mSecond = second;
    }

    @Override
    protected String model() {
        // the model names the app maps to firmware of either version
        return mSecond ? "BLR06-2" : "BLR07";
    }

    @Override
    protected void describe() {
        describeStandard();
        describeOad();
        service(a8("fff0"));
        chr(SETTINGS, R | W);
        chr(READ_SETTINGS, R);
        service(a8("fe00"));
        chr(MODE, R | W);
        if (mSecond) {
            service(UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912"));
            chr(SECOND_UPDATE, R | WNR);
        }
    }

    @Override
    protected byte[] status() {
        byte[] light = bytes(0x08, code(), Color.red(mColor), Color.green(mColor), Color.blue(mColor), 0x03, mLight ? 1 : 0);
        if (!mSecond) {
            return light;
        }
        byte[] result = new byte[light.length + 2];
        System.arraycopy(light, 0, result, 0, light.length);
        result[light.length] = 0x0A;
        result[light.length + 1] = (byte) getMode();
        return result;
    }

    /** Colour temperature code (0 in colour mode) in the low nibble, brightness + 2 in the high. */
    private int code() {
        return (mWhite ? mCct + 2 : 0) | (mBrightness + 2) << 4;
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (uuid.equals(SETTINGS)) {
            byte[] name = mName.getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[name.length + 4];
            frame[0] = 0x55;
            System.arraycopy(name, 0, frame, 2, name.length);
            frame[frame.length - 2] = 0x0D;
            frame[frame.length - 1] = 0x0A;
            return frame;
        } else if (uuid.equals(READ_SETTINGS)) {
            return bytes(mLight ? 1 : 0, code(), Color.red(mColor), Color.green(mColor), Color.blue(mColor),
                    mWakeUp ? mWakeUpHour : mTimer[0], mWakeUp ? mWakeUpMinute : mTimer[1],
                    mWakeUp ? 0xFF : mTimer[2], mWakeUp ? 0 : mTimer[3]);
        } else if (uuid.equals(MODE)) {
            return bytes(getMode());
        }
        return super.read(uuid);
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (uuid.equals(SECOND_UPDATE)) {
            secondUpdatePacket(value);
        } else if (uuid.equals(SETTINGS)) {
            command(value);
        } else {
            super.write(uuid, value);
        }
    }

    /**
     * Second version's update packets: index, 16 bytes, CRC. Start command 0xFF01, image blocks
     * from 0, end command 0xFF02; the image names its version in bytes 4-5, as a first-edition
     * image header does.
     */
    private void secondUpdatePacket(byte[] v) {
        mSecondPackets++;
        int index = v.length >= 18 ? u16(v, 0) : -1;
        if (index == 0xFF01) {
            mSecondImage.reset();
        } else if (index >= 0 && index < 0xFF00 && index * 16 == mSecondImage.size()) {
            mSecondImage.write(v, 2, 16);
        } else if (index == 0xFF02 && mSecondImage.size() >= 6) {
            installed(u16(mSecondImage.toByteArray(), 4));
        }
    }

    private void command(byte[] v) {
        if (v.length < 3 || v[0] != 0x55) {
            return;
        }
        int a = v[2] & 0xFF;
        switch (v[1]) {
            case 0x00:
                mName = new String(v, 2, v.length - 4, StandardCharsets.UTF_8).trim();
                break;
            case 0x10:
                mLight = a == 1;
                mSleep = false;
                break;
            case 0x11:
                mCct = a == 0 ? Math.max(0, mCct - 1) : a == 1 ? Math.min(9, mCct + 1) : a - 2;
                mWhite = true;
                break;
            case 0x12:
                mBrightness = a - 2;
                break;
            case 0x13:
                mColor = Color.rgb(a, v[3] & 0xFF, v[4] & 0xFF);
                mWhite = false;
                mPreset = -1;
                break;
            case 0x14:
                mWhite = true;
                break;
            case 0x15:
                mWakeUp = false;
                for (int i = 0; i < 4; i++) {
                    mTimer[i] = v[2 + i] & 0xFF;
                }
                setClock(v[6], v[7]);
                break;
            case 0x16:
                mWakeUp = true;
                mWakeUpHour = a;
                mWakeUpMinute = v[3] & 0xFF;
                setClock(v[4], v[5]);
                break;
            case 0x17:
                mPreset = a - 8;
                mWhite = false;
                break;
            case 0x18:
                mPeriod = a;
                mTransition = v[3] & 0xFF;
                break;
            case 0x19:
                mSleep = true;
                break;
            case 0x1B:
                mSequence = new int[Math.min(5, a)];
                for (int i = 0; i < mSequence.length; i++) {
                    mSequence[i] = Color.rgb(v[3 + i * 3] & 0xFF, v[4 + i * 3] & 0xFF, v[5 + i * 3] & 0xFF);
                }
                mWhite = false;
                break;
            default:
                break;
        }
    }

    public boolean isSecondVersion() {
        return mSecond;
    }

    public boolean isOn() {
        return mLight;
    }

    /** Switched at the bulb itself (wall switch, its own timer). */
    public void setOn(boolean on) {
        mLight = on;
    }

    public boolean isWhite() {
        return mWhite;
    }

    /** 0..9 */
    public int getBrightness() {
        return mBrightness;
    }

    /** 0..9 */
    public int getCct() {
        return mCct;
    }

    /** android.graphics.Color int */
    public int getColor() {
        return mColor;
    }

    /** {hour, minute}, or null without a wake-up */
    public int[] getWakeUp() {
        return mWakeUp ? new int[]{mWakeUpHour, mWakeUpMinute} : null;
    }

    /** {on hour, on minute, off hour, off minute} */
    public int[] getTimer() {
        return mTimer.clone();
    }

    public boolean isSleepMode() {
        return mSleep;
    }

    /** The preset colour sequence chosen last (0..4), or -1. */
    public int getPreset() {
        return mPreset;
    }

    public int[] getSequence() {
        return mSequence.clone();
    }

    public int getTransition() {
        return mTransition;
    }

    public int getPeriod() {
        return mPeriod;
    }

    /** Second version's control mode: 2 (timer) while a wake-up or an on/off time is set, else 0 (manual). */
    public int getMode() {
        return mWakeUp || mTimer[0] != 0 || mTimer[1] != 0 || mTimer[2] != 0 || mTimer[3] != 0 ? 2 : 0;
    }

    /** Second version: packets written to its update characteristic. */
    public int getSecondUpdatePackets() {
        return mSecondPackets;
    }

    /** Second version: the image received over its update characteristic. */
    public byte[] getSecondUpdateBytes() {
        return mSecondImage.toByteArray();
    }
}
