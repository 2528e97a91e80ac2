/*
 * Models a light's on/off state, colour or white (cct) mode, brightness, music-mode data and an
 * on/off or wake-up schedule, decoded from a byte array. An object is not changed after
 * construction: each set and turn method returns a new Settings built by the private constructor,
 * which also derives manualMode. The byte constructor picks a start offset from the array length
 * and hands parsing to loadSettings, which reads one packed cct/brightness byte, then the RGB
 * bytes, then an optional schedule.
 */
package com.lorriro.smartpad.devices.smartlite;

import android.graphics.Color;

import java.util.Arrays;
import java.util.Locale;

import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.ByteConverter;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "SimplifiableIfStatement"})
public class Settings {

    private static final String TAG = Settings.class.getName();

    // Read from the data only for arrays of 5 or more bytes; a 4-byte array leaves it false.
    private boolean mIsOn;

    private boolean mIsWhiteMode = false;
    // Packed ARGB int from Color.rgb; toString unpacks it again with Color.red, Color.green and
    // Color.blue.
    private int mColor;
    private int mBrightness;
    private int mCct;

    private boolean mIsMusicMode = false;
    // Never decoded from bytes; the copy methods pass the same array reference along, so copies
    // share it.
    private int[] mSequences;
    private int mTransition;

    private int mWakeUpHour, mWakeUpMinute;
    private int mHourOn, mMinuteOn, mHourOff, mMinuteOff;
    // True when the schedule bytes carried the 0xFF marker; the wake-up fields then hold the time
    // and the on/off fields stay 0.
    private boolean isWakeUp;
    private boolean isSecondVersion = false;
    // Stays null for objects decoded from bytes; only the private constructor sets it, and
    // isManualSafeMode recomputes the rule while it is null.
    private Boolean manualMode = null;

    private Settings(
        boolean isOn,
        boolean isWhiteMode,
        boolean isMusicMode,
        int color,
        int brightness,
        int cct,
        int[] sequences,
        int transition,
        int wakeUpHour, int wakeUpMinute,
        int hourOn, int minuteOn, int hourOff, int minuteOff,
        boolean iswakeup,
        boolean issecondversion) {
        mIsOn = isOn;

        mIsWhiteMode = isWhiteMode;
        mIsMusicMode = isMusicMode;
        mColor = color;
        mBrightness = brightness;
        mCct = cct;

        mSequences = sequences;
        mTransition = transition;
        mWakeUpHour = wakeUpHour;
        mWakeUpMinute = wakeUpMinute;

        mHourOn = hourOn;
        mMinuteOn = minuteOn;
        mHourOff = hourOff;
        mMinuteOff = minuteOff;

        isWakeUp = iswakeup;
        this.isSecondVersion = issecondversion;
        // Manual means no wake-up and every schedule field zero; e.g. hourOn 7 alone makes it
        // false.
        manualMode = !isWakeUp && mHourOn == 0 && mHourOff == 0 && mMinuteOff == 0 && mMinuteOn == 0 && mWakeUpHour == 0 && mWakeUpMinute == 0;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public Settings(byte[] values) {
        // Null and arrays shorter than 4 bytes are rejected; 4 bytes is the short layout without
        // an on/off byte.
        if (values == null || (values.length < 5 && values.length != 4)) {
            throw new IllegalArgumentException(String.format("invalid length of the value. Expected 5 or 4, actual %d", values == null ? 0 : values.length));
        } else if (values != null && values.length >= 5) {
            Log.d(TAG, String.format("settings(%x:%x:%x:%x:%x)",
                ByteConverter.byteToInt(values[0]),
                ByteConverter.byteToInt(values[1]),
                ByteConverter.byteToInt(values[2]),
                ByteConverter.byteToInt(values[3]),
                ByteConverter.byteToInt(values[4])));

            // On/off comes from the first byte, e.g. 0x01 is on and 0x00 off; the remaining fields
            // start at index 1.
            mIsOn = values[0] % 2 == 1;

            loadSettings(1, values);
        } else {
            Log.d(TAG, String.format("settings(%x:%x:%x:%x)",
                ByteConverter.byteToInt(values[0]),
                ByteConverter.byteToInt(values[1]),
                ByteConverter.byteToInt(values[2]),
                ByteConverter.byteToInt(values[3])));

            // With no on/off byte, parsing starts at index 0 and mIsOn keeps its default false.
            loadSettings(0, values);
        }
    }

    public boolean isWakeUp() {
        return isWakeUp;
    }

    public int getWakeUpHour() {
        return mWakeUpHour;
    }

    public int getWakeUpMinute() {
        return mWakeUpMinute;
    }

    public int getHourOn() {
        return mHourOn;
    }

    public int getHourOff() {
        return mHourOff;
    }

    public int getMinuteOn() {
        return mMinuteOn;
    }

    public int getMinuteOff() {
        return mMinuteOff;
    }

    // Layout from offset: the packed cct/brightness byte, red, green and blue, then, only when the
    // array has at least 9 bytes, hour on, minute on, hour off and minute off.
    private void loadSettings(int offset, byte[] values) {
        int cctTmp = (int) values[offset] & 0x0F;

        // Low nibble 0 means colour mode with cct 0; any other nibble means white mode with cct
        // equal to the nibble minus 2, floored at 0, e.g. 5 gives 3 and 1 gives 0.
        mCct = (cctTmp < 2) ? 0 : cctTmp - 2;
        mIsWhiteMode = (cctTmp != 0);

        // Upper nibble moved down by dividing by 16, minus 2; e.g. byte 0x53 gives 5 - 2 = 3 here
        // and cct 1 above.
        mBrightness = ((int) (values[offset] & 0xF0) / 16) - 2;
        //correction 0-5 to -2;3
        offset = offset + 1;//to get again real offset

        // Each channel goes through ByteConverter.byteToInt before Color.rgb packs the three into
        // one int.
        mColor = Color.rgb(ByteConverter.byteToInt(values[offset]),
            ByteConverter.byteToInt(values[offset + 1]),
            ByteConverter.byteToInt(values[offset + 2]));

        offset = offset + 3;//to get again real offset because offset has changed;

        // Shorter arrays leave every time field at 0; with offset 1 the four time bytes are
        // indices 5 to 8.
        if (values.length >= 9) {
            int hourOn = ByteConverter.byteToInt(values[offset]);
            offset++;
            int minuteOn = ByteConverter.byteToInt(values[offset]);
            offset++;
            // 0xFF in the hour-off byte marks a wake-up schedule
            isWakeUp = values[offset] == (byte) 0xFF;
            // Otherwise the last two bytes are the off time; e.g. bytes 07 30 22 00 set on at
            // 07:30 and off at 22:00.
            if (!isWakeUp) {
                int hourOff = ByteConverter.byteToInt(values[offset]);
                offset++;
                int minuteOff = ByteConverter.byteToInt(values[offset]);
                mHourOn = hourOn;
                mHourOff = hourOff;
                mMinuteOn = minuteOn;
                mMinuteOff = minuteOff;
            } else {
                // In wake-up mode the first two bytes are the wake-up time and the minute-off byte
                // is never read.
                mWakeUpHour = hourOn;
                mWakeUpMinute = minuteOn;
            }
        }
    }

    public boolean getIsOn() {
        return mIsOn;
    }

    public boolean getIsWhiteMode() {
        return mIsWhiteMode;
    }

    public boolean getIsMusicMode() {
        return mIsMusicMode;
    }

    public int getColor() {
        return mColor;
    }

    public int getBrightness() {
        return mBrightness;
    }

    public Settings setBrightness(int brightness) {
        // Like every copy method here, passes all other fields unchanged to the private
        // constructor, which recomputes manualMode.
        return new Settings(mIsOn, mIsWhiteMode, mIsMusicMode, mColor, brightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public int getCct() {
        return mCct;
    }

    public Settings setCct(int cct) {
        return new Settings(mIsOn, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, cct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings turnOn() {
        return new Settings(true, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings turnOff() {
        return new Settings(false, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setWhiteColor() {
        // White mode clears music mode; the stored colour is kept.
        return new Settings(mIsOn, true, false, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setMusicMode(boolean musicMode) {
        // Turning music on always clears white mode; turning it off keeps the current white flag.
        return new Settings(mIsOn, !musicMode && mIsWhiteMode, musicMode, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setSequences(int[] sequences) {
        // Storing sequences forces music mode on and white mode off.
        return new Settings(mIsOn, false, true, mColor, mBrightness, mCct, sequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setColor(byte r, byte g, byte b) {
        // An explicit colour clears both white mode and music mode.
        return new Settings(mIsOn, false, false, Color.rgb(
                ByteConverter.byteToInt(r),
                ByteConverter.byteToInt(g),
                ByteConverter.byteToInt(b)), mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    @java.lang.Override
    public String toString() {
        // White mode reports cct; colour mode reports the RGB channels unpacked from mColor.
        return mIsWhiteMode
            ? String.format(Locale.getDefault(), "white: %s brightness %d cct %d", mIsOn ? "on" : "off", mBrightness, mCct)
            : String.format(Locale.getDefault(), "rgb: %s brightness %d %d/%d/%d", mIsOn ? "on" : "off", mBrightness, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
    }

    @java.lang.Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Settings)) {
            return false;
        }

        // Every field is compared, manualMode included, so a decoded object (manualMode null)
        // never equals an otherwise identical copy made by a set method.
        Settings other = (Settings) obj;

        //@formatter:off
        return mIsOn == other.mIsOn &&
               mIsWhiteMode == other.mIsWhiteMode &&
               mColor == other.mColor &&
               mBrightness == other.mBrightness &&
               mIsMusicMode == other.mIsMusicMode &&
               mCct == other.mCct &&
               Arrays.equals(mSequences, other.mSequences) &&
               mTransition == other.mTransition &&
               mWakeUpMinute == other.mWakeUpMinute &&
               mWakeUpHour == other.mWakeUpHour &&
               mHourOn == other.mHourOn &&
               mMinuteOn == other.mMinuteOn &&
               mHourOff == other.mHourOff &&
               mMinuteOff == other.mMinuteOff&&
               isWakeUp == other.isWakeUp&&
               isSecondVersion == other.isSecondVersion&&
               manualMode==other.manualMode;
        //@formatter:on
    }

    public Settings setTransition(int transition) {
        // Forces the same modes as setSequences: music on, white off.
        return new Settings(mIsOn, false, true, mColor, mBrightness, mCct, mSequences, transition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setWakeUp(int wakeUpHour, int wakeUpMinute) {
        // Changes only the wake-up time; isWakeUp keeps its old value.
        return new Settings(mIsOn, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, mCct, mSequences, mTransition, wakeUpHour, wakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, isSecondVersion);
    }

    public Settings setTimeOnOff(int hourOn, int minuteOn, int hourOff, int minuteOff) {
        // Changes only the on/off times; the wake-up flag and wake-up time are kept.
        return new Settings(mIsOn, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                hourOn, minuteOn, hourOff, minuteOff, isWakeUp, isSecondVersion);
    }

    public boolean isSecondVersion() {
        return isSecondVersion;
    }

    public Settings setSecondVersion(boolean secondVersion) {
        return new Settings(mIsOn, mIsWhiteMode, mIsMusicMode, mColor, mBrightness, mCct, mSequences, mTransition, mWakeUpHour, mWakeUpMinute,
                mHourOn, mMinuteOn, mHourOff, mMinuteOff, isWakeUp, secondVersion);
    }

    public Boolean isManualMode() {
        // May be null for byte-decoded objects; isManualSafeMode always gives a boolean.
        return manualMode;
    }

    public boolean isManualSafeMode() {
        // Falls back to the private constructor's rule when manualMode is null.
        return (manualMode == null ? !isWakeUp && mHourOn == 0 && mHourOff == 0 && mMinuteOff == 0 && mMinuteOn == 0 && mWakeUpHour == 0 && mWakeUpMinute == 0 : manualMode);
    }
}
