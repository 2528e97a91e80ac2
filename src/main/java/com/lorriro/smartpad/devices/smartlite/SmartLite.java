/*
 * Controls a Bluetooth LE light through one settings characteristic: each control method builds a
 * frame of 0x55, an opcode byte, optional parameters and COMMAND_SUFFIX, then sends it with
 * writeSettings. Device state is read from a separate read-only characteristic into SettingsType.
 * After each write, most setters patch a captured copy of that cached value, so it reflects the
 * change without a re-read. Nothing is patched if no value has been read yet. On connection the
 * model number string is read, and onCharacteristicRead derives the model index and the
 * second-version flag from it, which later decide CCT support, firmware-type support and the
 * second image-block helper.
 */
package com.lorriro.smartpad.devices.smartlite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.Color;

import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SecondEditionBlockFirmware;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceSecondUpdate;
import com.lorriro.smartpad.devices.SmartDeviceType;

import java.util.Calendar;
import java.util.UUID;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.CharacteristicByteValue;
import pl.zalbeno.bluetoothle.CharacteristicStringValue;
import pl.zalbeno.bluetoothle.CharacteristicValue;
import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.ByteConverter;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.HourMinute;

public class SmartLite extends SmartDevice implements SmartDeviceSecondUpdate {

    /**
     * Matched by substring against the model number string read from the device; the array index
     * is the model code, so the MODEL_* constants below must keep this order.
     */
    public static final String[] MODELS = new String[]{"LorriRo BBL207", "LorriRo BBL014", "LorriRo BBL134", "BLCSC-1", "BLR06", "BLR07", "BLR09", "BLR11"};
    public static final int MODEL_BBL207 = 0;
    public static final int MODEL_BBL014 = 1;
    public static final int MODEL_BBL134 = 2;
    public static final int MODEL_BLCSC = 3;
    public static final int MODEL_BLR06 = 4;
    public static final int MODEL_BLR07 = 5;
    public static final int MODEL_BLR09 = 6;
    public static final int MODEL_BLR11 = 7;
    /**
     * Either spelling, found anywhere in the model number string, marks a second-version device.
     */
    private static final String SECOND_VERSION_ID = "-2";
    private static final String SECOND_VERSION_ID_v2 = "- 2";
    /**
     * Stays 0 until the model number has been read and also when no MODELS entry matches, so both
     * cases behave as MODEL_BBL207.
     */
    private int mModel;
    private boolean mIsSecondVersion = false;
    /**
     * Null until a model number read marks a second-version device; later reads replace it but
     * never clear it.
     */
    private SecondEditionBlockFirmware mSecondEditionBlockFirmware;
    private int transition;
    /**
     * Manufacturer-data patterns checked by isSupportedBy, the pairing pattern first.
     */
    private static final byte[] ADVERTISED_DATA_NORMAL_MODE = new byte[]{(byte) 0x0d, (byte) 0x00, (byte) 0x06};
    private static final byte[] ADVERTISED_DATA_PAIRING_MODE = new byte[]{(byte) 0x0d, (byte) 0x00, (byte) 0x86, (byte) 0x48, (byte) 0x4f, (byte) 0x4d, (byte) 0x45, (byte) 0x42, (byte) 0x45, (byte) 0x45};
    public static final UUID SERVICE_SMARTLITE_CONTROL = UUID.fromString("a8b3fff0-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTLITE_OAD_IMAGE_IDENTITY_CHARACTERISTIC = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID CHARACTERISTIC_SMARTLITE_OAD_IMAGE_BLOCK_CHARACTERISTIC = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    /**
     * Image-block characteristic handed to SecondEditionBlockFirmware when a second-version device
     * is detected.
     */
    public static final UUID CHARACTERISTIC_SMARTLITE_OAD_SECOND_IMAGE_BLOCK_CHARACTERISTIC = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    /**
     * Write target for every control frame and for the device name; state is read back from
     * CHARACTERISTIC_SMARTLITE_READ_SETTINGS instead.
     */
    public static final UUID CHARACTERISTIC_SMARTLITE_SETTINGS = UUID.fromString("a8b3fff1-4834-4051-89d0-3de95cddd318");
    private static final UUID CHARACTERISTIC_PROFILE_MODE = UUID.fromString("a8b3fe01-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_SMARTLITE_READ_SETTINGS = UUID.fromString("a8b3fff2-4834-4051-89d0-3de95cddd318");
    /**
     * Standard Bluetooth Model Number String characteristic, read on each connection.
     */
    public static final UUID CHARACTERISTIC_SMARTLITE_READ_MODEL_NAME = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * Appended to every command frame and required at the end of a name frame parsed in NameType.
     */
    private static final byte[] COMMAND_SUFFIX = {0x0D, 0x0A};
    private static final byte[] VALUE_OFF = {0x55, 0x10, 0x00, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};
    private static final byte[] VALUE_ON = {0x55, 0x10, 0x01, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};
    /**
     * Indexed directly by level 0..9; the parameter byte is level plus 2, so level 0 sends 0x02
     * and level 9 sends 0x0B.
     */
    private static final byte[][] VALUE_BRIGHTNESS = {
            {0x55, 0x12, 0x02, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x03, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x04, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x05, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x06, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x07, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x08, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x09, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x0A, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x12, 0x0B, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]}};
    /**
     * Same layout under opcode 0x11; parameter values 0x00 and 0x01 are taken by the relative
     * steps below, so absolute levels start at 0x02.
     */
    private static final byte[][] VALUE_CCT = {
            {0x55, 0x11, 0x02, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x03, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x04, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x05, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x06, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x07, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x08, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x09, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x0A, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]},
            {0x55, 0x11, 0x0B, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]}};
    private static final byte[] VALUE_CCT_DOWN = {0x55, 0x11, 0x00, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};
    private static final byte[] VALUE_CCT_UP = {0x55, 0x11, 0x01, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};
    /**
     * -128 is the signed byte 0x80, placed in all three channel bytes.
     */
    private static final byte[] VALUE_WHITE = {0x55, 0x14, -128, -128, -128, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};
    /**
     * Two-byte headers only; the methods below add parameter bytes and COMMAND_SUFFIX.
     */
    private static final byte[] COMMAND_WAKEUP = {0x55, 0x16};
    private static final byte[] COMMAND_PERIOD_TRANSITION = {0x55, 0x18};
    private static final byte[] COMMAND_SLEEP = {0x55, 0x19};
    private static final byte[] COMMAND_TIMER = {0x55, 0x15};
    private static final byte[] COMMAND_MUSIC_SYNC = {0x55, 0x1A};
    private static final byte[] COMMAND_SEQUENCE = {0x55, 0x1B};
    private static final byte[] COMMAND_ALERT = {0x55, 0x1C};
    private static final byte[] COMMAND_ANTI_BURGLAR = {0x55, 0x1C};
    private static final byte[] COMMAND_PRESET = {0x55, 0x17};
    private static final byte[] COMMAND_SET_COLOR = {0x55, 0x13};

    private final NameType mDeviceName = new NameType(this);
    private final SettingsType mSettings = new SettingsType(this);
    /**
     * Profile mode on its own characteristic, exposed by mode() and cleared with the settings on
     * reset.
     */
    private final CharacteristicByteValue mCurrnecy = new CharacteristicByteValue("mode", this, CHARACTERISTIC_PROFILE_MODE);

    public SmartLite(Context context, BluetoothAdapter adapter, String address) {
        super(context, adapter, address);
    }

    public CharacteristicByteValue mode(){
        return mCurrnecy;
    }

    @Override
    public int getNameMaxLength() {
        // Also passed to NameType as its length limit.
        return 16;
    }

    @Override
    protected void resetDeviceData() {
        super.resetDeviceData();
        // Both cached values are cleared with the base data, so a new connection starts without
        // the previous device state.
        mSettings.resetValue();
        mCurrnecy.resetValue();
    }

    @Override
    protected void onStateChanged() {
        // Requested on every change into the connected state, before the base class handles the
        // change; the result is handled in onCharacteristicRead.
        if (getState() == STATE_CONNECTED) {
            readCharacteristic("model number", CHARACTERISTIC_SMARTLITE_READ_MODEL_NAME);
        }
        super.onStateChanged();
    }

    @Override
    public SecondEditionBlockFirmware getSecondEditionBlockFirmware() {
        return mSecondEditionBlockFirmware;
    }

    @Override
    protected void onCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicRead(characteristic);
        if (characteristic.getUuid().equals(CHARACTERISTIC_SMARTLITE_READ_MODEL_NAME)) {
            // Example: a string containing "BLR07-2" gives model index 5 and sets the
            // second-version flag.
            String modelName = characteristic.getStringValue(0);
            mModel = parseDeviceModel(modelName);
            mIsSecondVersion = isSecondVersion(modelName);
            if (mIsSecondVersion)
                mSecondEditionBlockFirmware = new SecondEditionBlockFirmware(this, CHARACTERISTIC_SMARTLITE_OAD_SECOND_IMAGE_BLOCK_CHARACTERISTIC);
            ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();
            // Only an already read settings value gets the version flag; with no cached value
            // nothing is stored.
            if(oldValue.hasValue())
                mSettings.overrideValue(oldValue.getValue().setSecondVersion(mIsSecondVersion));
            Log.i("ModelName", characteristic.getStringValue(0) + " " + mModel);
        }
    }

    private boolean isSecondVersion(final String modelName) {
        return modelName.contains(SECOND_VERSION_ID) || modelName.contains(SECOND_VERSION_ID_v2);
    }

    private int parseDeviceModel(final String stringValue) {
        // Returns the first MODELS index whose string occurs in the value, or 0 when none does.
        for (int i = 0; i < MODELS.length; i++)
            if (stringValue.contains(MODELS[i]))
                return i;
        return 0;
    }

    @Override
    public boolean isFirmwareTypeSupported() {
        // The version flag is only set after the model number read, so before that this returns
        // true.
        return !isSecondVersion();
    }

    @Override
    public SmartDeviceType getType() {
        return SmartDeviceType.SMART_LITE;
    }

    @Override
    public CharacteristicStringValue deviceName() {
        return mDeviceName;
    }

    @Override
    public UUID getOadImageIdentityCharacteristic() {
        return CHARACTERISTIC_SMARTLITE_OAD_IMAGE_IDENTITY_CHARACTERISTIC;
    }

    @Override
    protected UUID getOadImageBlockCharacteristic() {
        return CHARACTERISTIC_SMARTLITE_OAD_IMAGE_BLOCK_CHARACTERISTIC;
    }

    @Override
    protected byte[] getReadFirmwareInfoCharacteristicValue() {
        return new byte[]{0x00, 0x00};
    }

    public SettingsType settings() {
        return mSettings;
    }

    public void turnOn() {
        super.logDebug("turnOn");

        // Captured before the write and patched after it is queued; without an earlier read there
        // is nothing to patch and the cache stays empty.
        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        writeSettings("turnOn", VALUE_ON);


        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().turnOn());
    }

    public void turnOff() {
        super.logDebug("turnOff");
        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        writeSettings("turnOff", VALUE_OFF);

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().turnOff());
    }

    public boolean isSecondVersion() {
        return mIsSecondVersion;
    }

    public void setBrightness(final int brightness) {
        super.logDebug(String.format("setBrightness (%d)", brightness));
        if (brightness < 0 || brightness > 9)
            super.logError(String.format("unsupported brightness level %d", brightness));

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        // KEEP_NEW is the duplicate policy passed here and in setCCT and setColor; the other
        // commands use the base default.
        writeSettings("brightness", VALUE_BRIGHTNESS[brightness], BluetoothLeDevice.DuplicateRequestPolicy.KEEP_NEW);

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setBrightness(brightness));
    }

    public void setCCT(final int cct) {
        // On a model without CCT support the call does nothing: no log, no write, no cache patch.
        if(checkIfCCTSupported()) {
            super.logDebug(String.format("setCCT (%d)", cct));
            if (cct < 0 || cct > 9)
                super.logError(String.format("unsupported cct level %d", cct));

            ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

            writeSettings("cct set", VALUE_CCT[cct], BluetoothLeDevice.DuplicateRequestPolicy.KEEP_NEW);

            if(oldValue.hasValue())
                mSettings.overrideValue(oldValue.getValue().setCct(cct));
        }
    }

    public boolean checkIfCCTSupported() {
        // True for indexes 0, 4, 5, 6 and 7, which includes the fallback index 0 used before the
        // model number is known.
        return mModel == MODEL_BBL207 || mModel == MODEL_BLR06 || mModel == MODEL_BLR07 || mModel == MODEL_BLR09 || mModel == MODEL_BLR11;
    }

    /**
     * Relative steps; the cached CCT level is not patched, so it keeps its old value until the
     * settings are read again.
     */
    public void cctUp() {
        super.logDebug("cctUp");

        writeSettings("cct++", VALUE_CCT_UP);
    }

    public void cctDown() {
        super.logDebug("cctDown");

        writeSettings("cct--", VALUE_CCT_DOWN);
    }

    public void setWhiteColor() {
        super.logDebug("setWhiteColor");

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        writeSettings("white color", VALUE_WHITE);

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setWhiteColor());
    }

    public void setMusicMode(final boolean musicModeOn) {
        super.logDebug("setColorMode");

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setMusicMode(true));
    }

    public void setSequences(int[] colors) {
        super.logDebug("setColorMode");

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        // The count byte holds the full array length, while only the first five colours are sent.
        byte number_of_colors = (byte) colors.length;
        int[] colorsToWrite = new int[5];
        // The frame always has five RGB slots; slots past colors.length are zero. Example: two
        // colours give count 2, their RGB in slots 1 and 2, and zeros in slots 3 to 5, a 20-byte
        // frame.
        for(int i = 0; i < 5; i++){
            if(colors.length > i){
                colorsToWrite[i] = colors[i];
            }else{
                colorsToWrite[i] = 0;
            }
        }

        writeSettings("sequences", new byte[]{COMMAND_SEQUENCE[0], COMMAND_SEQUENCE[1],
                number_of_colors,
                getRed(colorsToWrite[0]), getGreen(colorsToWrite[0]), getBlue(colorsToWrite[0]),
                getRed(colorsToWrite[1]), getGreen(colorsToWrite[1]), getBlue(colorsToWrite[1]),
                getRed(colorsToWrite[2]), getGreen(colorsToWrite[2]), getBlue(colorsToWrite[2]),
                getRed(colorsToWrite[3]), getGreen(colorsToWrite[3]), getBlue(colorsToWrite[3]),
                getRed(colorsToWrite[4]), getGreen(colorsToWrite[4]), getBlue(colorsToWrite[4]),
                COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]});

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setSequences(colors));
    }

    /**
     * Channels 0..255 from Color are narrowed to a byte with the same bit pattern, so 200 becomes
     * -56 (0xC8).
     */
    private byte getBlue(int color) {
        return (byte)Color.blue(color);
    }

    private byte getGreen(int color) {
        return (byte)Color.green(color);
    }

    private byte getRed(int color) {
        return (byte)Color.red(color);
    }

    public void setColor(final byte red, final byte green, final byte blue) {
        // %02X prints a negative byte as its unsigned pattern, so -56 is logged as C8.
        super.logDebug(String.format("setColor (%02X, %02X, %02X)", red, green, blue));

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        writeSettings("color", new byte[]{COMMAND_SET_COLOR[0], COMMAND_SET_COLOR[1], red, green, blue, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]}, BluetoothLeDevice.DuplicateRequestPolicy.KEEP_NEW);

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setColor(red, green, blue));
    }

    public void setWakeUp(final HourMinute wakeUp) {
        super.logDebug("setWakeUp");
        Check.Argument.isNotNull(wakeUp, "wakeUp");

        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        // The phone's current local hour (0..23) and minute follow the wake-up time. Example:
        // wake-up 07:30 sent at 22:15 gives parameter bytes 7, 30, 22, 15.
        Calendar calendar = Calendar.getInstance();

        writeSettings("wakeUp", new byte[]{COMMAND_WAKEUP[0], COMMAND_WAKEUP[1],
                ByteConverter.intToByte(wakeUp.getHour()), ByteConverter.intToByte(wakeUp.getMinute()),
                ByteConverter.intToByte(calendar.get(Calendar.HOUR_OF_DAY)), ByteConverter.intToByte(calendar.get(Calendar.MINUTE)),
                COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]});


        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setWakeUp(wakeUp.getHour(), wakeUp.getMinute()));
    }

    public void setTimer(final Timer timer) {
        super.logDebug("setTimer");
        Check.Argument.isNotNull(timer, "timer");
        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        // Parameters are the on hour and minute, the off hour and minute, then the current local
        // hour and minute, one byte each.
        Calendar calendar = Calendar.getInstance();
        byte[] input = {COMMAND_TIMER[0], COMMAND_TIMER[1],
                ByteConverter.intToByte(timer.getOn().getHour()),
                ByteConverter.intToByte(timer.getOn().getMinute()),
                ByteConverter.intToByte(timer.getOff().getHour()),
                ByteConverter.intToByte(timer.getOff().getMinute()),
                ByteConverter.intToByte(calendar.get(Calendar.HOUR_OF_DAY)),
                ByteConverter.intToByte(calendar.get(Calendar.MINUTE)),
                COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]};

        writeSettings("timer", input);

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setTimeOnOff(timer.getOn().getHour(), timer.getOn().getMinute(), timer.getOff().getHour(), timer.getOff().getMinute()));
    }

    public void activateSleepMode() {
        super.logDebug("activateSleepMode");

        // The single parameter byte is always 0, and the cached settings are not patched.
        writeSettings("sleepMode", new byte[] {COMMAND_SLEEP[0], COMMAND_SLEEP[1], 0, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]});
    }

    public void setColorSequence(final int sequenceNumber) {
        super.logDebug(String.format("setColorSequence(%d)", sequenceNumber));

        // Numbers above 4 are capped at 4 and 8 is added, so 0..4 send 0x08..0x0C; negatives are
        // not capped, so -1 sends 0x07.
        int value = sequenceNumber > 4 ? 4 : sequenceNumber;
        writeSettings("colorSequence", new byte[]{COMMAND_PRESET[0], COMMAND_PRESET[1], (byte) (value + 8), COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]});
    }

    /**
     * Returns null when the advertising data matches neither pattern.
     */
    public static DiscoveryResult isSupportedBy(final byte[] advertisingData) {
        if (matchesManufacturerData(advertisingData, ADVERTISED_DATA_PAIRING_MODE))
            return DiscoveryResult.PAIRING_MODE;
        if (matchesManufacturerData(advertisingData, ADVERTISED_DATA_NORMAL_MODE))
            return DiscoveryResult.NORMAL_MODE;
        return null;
    }

    /**
     * Leaves the duplicate-request policy to the base write.
     */
    private void writeSettings(final String message, final byte[] value) {
        super.writeCharacteristic(message, CHARACTERISTIC_SMARTLITE_SETTINGS, value);
    }

    private void writeSettings(final String message, final byte[] value, final BluetoothLeDevice.DuplicateRequestPolicy policy) {
        super.writeCharacteristic(message, CHARACTERISTIC_SMARTLITE_SETTINGS, value, policy);
    }

    public int getModel() {
        return mModel;
    }

    public void setTransition(final int transition, final int timePeriods) {
        super.logDebug(String.format("setTransition: %d", transition));
        ObservableValue.CapturedValue<Settings> oldValue = mSettings.captureValue();

        // The time periods byte comes before the transition byte, each cut to its low 8 bits; only
        // transition is stored in the cache.
        writeSettings("color",
                new byte[]{COMMAND_PERIOD_TRANSITION[0], COMMAND_PERIOD_TRANSITION[1], (byte) timePeriods, (byte) transition, COMMAND_SUFFIX[0], COMMAND_SUFFIX[1]});

        if(oldValue.hasValue())
            mSettings.overrideValue(oldValue.getValue().setTransition(transition));
    }

    /**
     * Read-only settings value; local patches after commands go through overrideValue, which
     * rejects null.
     */
    public class SettingsType extends CharacteristicValue<Settings> {
        public SettingsType(BluetoothLeDevice device) {
            super("settings", device, CHARACTERISTIC_SMARTLITE_READ_SETTINGS);
        }

        @Override
        protected Settings getValueFromCharacteristic(BluetoothGattCharacteristic value) {
            return new Settings(value.getValue());
        }

        @Override
        protected byte[] getCharacteristicFromValue(Settings value) {
             // Writes through this value are refused; commands are sent as raw frames on the
             // settings characteristic instead.
             throw new UnsupportedOperationException("this characteristic is read-only");
        }

        private void overrideValue(final Settings settings){
            Check.Argument.isNotNull(settings, "settings");
            super.setValue(settings);
        }
    }

    public class NameType extends CharacteristicStringValue {
        protected NameType(final BluetoothLeDevice device) {
            super("liteName", device, CHARACTERISTIC_SMARTLITE_SETTINGS, SmartLite.this.getNameMaxLength());
        }

        @Override
        public boolean canRead() {
            return false;
        }

        @Override
        protected String getValueFromCharacteristic(BluetoothGattCharacteristic value) {
            byte[] result = value.getValue();
            int length = result.length;
            // Accepted only if at least 5 bytes long, starting 0x55 0x00 and ending 0x0D 0x0A; the
            // bytes between become the trimmed name. Example: 55 00 41 42 0D 0A gives "AB".
            if ((length >= 5) && (result[0] == 0x55) && (result[1] == 0x00) && (result[length - 2] == 0x0D) && (result[length - 1] == 0x0A)) {
                return new String(result, 2, length - 4).trim();
            }
            // Any other frame falls back to the name the Bluetooth device reports.
            return getDevice().getName().trim();
        }

        @Override
        protected byte[] getCharacteristicFromValue(String value) {
            // Default-charset bytes decide the frame size; byte 1 stays 0, matching what the read
            // side checks. Example: "Lamp" becomes 55 00 4C 61 6D 70 0D 0A.
            final byte[] nameBytes = value.getBytes();
            byte[] result = new byte[nameBytes.length + 4];
            result[0] = 0x55;
            System.arraycopy(nameBytes, 0, result, 2, nameBytes.length);
            result[result.length - 2] = 0x0D;
            result[result.length - 1] = 0x0A;
            return result;
        }
    }
}
