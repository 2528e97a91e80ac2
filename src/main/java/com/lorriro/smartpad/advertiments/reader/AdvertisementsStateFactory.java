/*
 * Turns raw Bluetooth advertising bytes into per-device status objects. createStatus picks a
 * status subclass from the device type, or a light-group status when the entry has no device.
 * updateStatus runs the parsing chain in order. First it sets a plug's remote flag. Next it cuts
 * the manufacturer block out of the advertising bytes and walks its code/value pairs using the
 * fixed sizes in ATTRIBUTE. Finally it dispatches on the status subclass to a setter that changes
 * fields only when that device's marker attribute is present.
 */
package com.lorriro.smartpad.advertiments.reader;

import android.util.SparseArray;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartClimAdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteAdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteGroupAdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartPlugAdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartSensorAdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartWatAdvertisementStatus;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.devices.DiscoveryResult;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

/**
 * Helper to create the status of advertisements
 */
public class AdvertisementsStateFactory {
    /**
     * Attribute codes as they appear in the advertised byte stream; each is paired with a *_SIZE
     * constant through ATTRIBUTE. Codes 9 and 11 have no entry, so a stream carrying either stops
     * being parsed at that point.
     */
    static final int TEMPERATURE_CODE = 0;
    static final int HUMIDITY_CODE = 2;
    static final int POWER_OUTPUT_CODE = 3;
    static final int BATTERY_CODE = 4;
    static final int POWER_SOURCE_CODE = 5;
    static final int BATTERY_LEVEL_CODE = 6;
    static final int ATM_PRESSURE__CODE = 7;
    static final int LED_WRGB_CODE = 8;
    static final int PLUG_MODE = 10;
    final static int DOOR_CODE = 12;
    final static int INSTANT_POWER = 13;
    final static int POWER_INDEX = 14;
    static final int MOTION_CODE = 1;
    private static final String TAG = Debug.getClassTag(AdvertisementsStateFactory.class);
    /**
     * Number of leading bytes of the extracted manufacturer block that recognizeData skips before
     * reading the first attribute code.
     */
    private static final int SIZE_OF_PRODUCE_DATA = 4;
    static final int TEMPERATURE_SIZE = 2;
    static final int HUMIDITY_SIZE = 1;
    static final int POWER_OUTPUT_SIZE = 1;
    static final int BATTERY_SIZE = 1;
    static final int BATTERY_LEVEL_SIZE = 1;
    static final int POWER_SOURCE_SIZE = 1;
    static final int ATM_PRESSURE_SIZE = 2;

    static final int LED_WRGB_SIZE = 4;
    final static int DOOR_STATE_SIZE = 1;
    final static int INSTANT_POWER_SIZE = 2;
    final static int POWER_INDEX_SIZE = 4;
    static final int PLUG_MODE_SIZE = 1;
    static final int MOTION_SIZE = 1;
    /**
     * Shared lookup from attribute code to the fixed byte length of its value, filled once in the
     * static block and only read afterwards. recognizeData uses it both to know how far to advance
     * and, through a null result, to find where the attribute list ends.
     */
    static final SparseArray<Integer> ATTRIBUTE = new SparseArray<>();


    static {
        ATTRIBUTE.put(TEMPERATURE_CODE, TEMPERATURE_SIZE);
        ATTRIBUTE.put(MOTION_CODE, MOTION_SIZE);
        ATTRIBUTE.put(HUMIDITY_CODE, HUMIDITY_SIZE);
        ATTRIBUTE.put(POWER_OUTPUT_CODE, POWER_OUTPUT_SIZE);
        ATTRIBUTE.put(BATTERY_CODE, BATTERY_SIZE);
        ATTRIBUTE.put(POWER_SOURCE_CODE, POWER_SOURCE_SIZE);
        ATTRIBUTE.put(BATTERY_LEVEL_CODE, BATTERY_LEVEL_SIZE);
        ATTRIBUTE.put(ATM_PRESSURE__CODE, ATM_PRESSURE_SIZE);

        ATTRIBUTE.put(LED_WRGB_CODE, LED_WRGB_SIZE);
        ATTRIBUTE.put(PLUG_MODE, PLUG_MODE_SIZE);
        ATTRIBUTE.put(DOOR_CODE, DOOR_STATE_SIZE);
        ATTRIBUTE.put(INSTANT_POWER, INSTANT_POWER_SIZE);
        ATTRIBUTE.put(POWER_INDEX, POWER_INDEX_SIZE);

    }

/**
 * recognize the data inside the advertisements  & parse them  => Sparse array (type,Data)
 */
    private static SparseArray<byte[]> recognizeData(byte[] manufactoringData) {
        showByte(manufactoringData, "Data");
        SparseArray<byte[]> data = new SparseArray<>();
        int i = SIZE_OF_PRODUCE_DATA;
        // A block with no bytes past the skipped prefix returns null rather than an empty array;
        // updateStatus treats both alike.
        if (manufactoringData.length > i) {
            int d;
            // Example: after the four skipped bytes, 03 01 0A 02 yields {3:[01], 10:[02]} and the
            // loop ends because i reaches the length.
            do {
                // The code byte is read signed, so values 0x80 and above become negative and,
                // having no entry, end parsing like any other unknown code.
                d = manufactoringData[i++];
                Integer count = ATTRIBUTE.get(d);
                if (count == null) {
                    // An unknown code ends the walk, and attributes parsed before it are kept.
                    break;
                }
                byte[] value = new byte[count];
                // A value that would run past the end is dropped together with anything after it.
                // Example: a 10-byte block with code 8 read at index 8 leaves i=9, needs 4 bytes,
                // and 10 < 13 returns the partial map.
                if (manufactoringData.length < i + value.length) {
                    return data;
                }
                System.arraycopy(manufactoringData, i, value, 0, value.length);
                showByte(value, "Value[" + d + "]");
                // A repeated code overwrites the earlier value, so the last occurrence wins.
                data.put(d, value);
                i += value.length;
            } while (i < manufactoringData.length);
        } else {
            return null;
        }
        return data;
    }

    /**
     * Update the advertisements & status
     *
     * @param status   the space memory for the state
     * @param putData  the data from advertisements
     * @param putRSSSI  the RSSI from advertisements
     */
    public static void updateStatus(AdvertisementStatus status, int putRSSSI, byte[] putData) {
        // Runs before parsing because it also sets the plug's remote flag from the raw advertising
        // bytes, whether or not any attribute is later recognized.
        byte[] data = createManufactureDataFromAdvertising(status, putData);
        showByte(putData, "All");
        SparseArray<byte[]> parsData = recognizeData(data);
        // RSSI is recorded on every call, even when no attributes were recognized and the rest of
        // the status stays unchanged.
        status.setRSSI(putRSSSI);
        if (parsData != null && parsData.size() > 0) {
            setData(status, parsData, data);
        }
    }

    private static byte[] createManufactureDataFromAdvertising(AdvertisementStatus status, byte[] advertisingData) {
        // Only plug statuses get the remote flag: true when SmartPlug.isSupportedBy reports
        // pairing mode, false for any other result.
        if (status instanceof SmartPlugAdvertisementStatus) {
            DiscoveryResult discoveryResult = SmartPlug.isSupportedBy(advertisingData);
            if (discoveryResult == DiscoveryResult.PAIRING_MODE) {
                SmartPlugAdvertisementStatus plugStatus = (SmartPlugAdvertisementStatus) status;
                plugStatus.setRemote(true);
            } else {
                SmartPlugAdvertisementStatus plugStatus = (SmartPlugAdvertisementStatus) status;
                plugStatus.setRemote(false);
            }
        }
        byte[] data = getManufacturerDataFrom(advertisingData);
        return data;
    }

    private static byte[] subArray(int i, byte[] bs) {
        byte[] tag;
        if (bs == null || bs.length < i) {
            tag = new byte[0];
        } else {
            tag = new byte[bs.length - i];
            System.arraycopy(bs, i, tag, 0, tag.length);
        }
        return tag;
    }

    private static void setData(AdvertisementStatus status, SparseArray<byte[]> parsData, byte[] manufactoringData) {
        if (status instanceof SmartClimAdvertisementStatus) {
            setDataForSmartClim((SmartClimAdvertisementStatus) status, parsData);
        } else if (status instanceof SmartLiteAdvertisementStatus) {
            // A light whose manufacturer block is longer than 11 bytes is flagged as the second
            // version, so a 12-byte block gives true and an 11-byte one false.
            boolean sec = true;
            if (manufactoringData.length <= 11) {
                sec = false;
            }
            setDataForSmartLight((SmartLiteAdvertisementStatus) status, parsData, sec);
        } else if (status instanceof SmartPlugAdvertisementStatus) {
            setDataForSmartPlug((SmartPlugAdvertisementStatus) status, parsData, manufactoringData);
        } else if (status instanceof SmartLiteGroupAdvertisementStatus) {
            boolean sec = true;
            if (manufactoringData.length <= 11) {
                sec = false;
            }
            setDataForSmartLightGroup((SmartLiteGroupAdvertisementStatus) status, parsData, sec);
        } else if (status instanceof SmartSensorAdvertisementStatus) {
            setDataForBaseSmartSensor((SmartSensorAdvertisementStatus) status, parsData);
        } else if (status instanceof SmartWatAdvertisementStatus) {
            setDataForSmartWat((SmartWatAdvertisementStatus) status, parsData);
        } else {
            // A status subclass not listed above throws, so a new subclass needs a branch here as
            // well as in createSimpleStatus.
            throw new RuntimeException("AdvertisementStatus not supported " + status);
        }
    }

    private static void setDataForSmartWat(SmartWatAdvertisementStatus watAdvertisementStatus, SparseArray<byte[]> parsData) {
        // Instant power is the marker for this device. The other three attributes are read even
        // when absent, in which case SparseArray.get passes the helper null.
        if (parsData.get(INSTANT_POWER) != null) {
            watAdvertisementStatus.setOnOFF(AdvertisementFactoryHelper.getPowerOnFromCode(parsData.get(POWER_OUTPUT_CODE)));
            watAdvertisementStatus.setMode(AdvertisementFactoryHelper.getModeFromData(parsData.get(PLUG_MODE)));
            watAdvertisementStatus.setInstancePower(AdvertisementFactoryHelper.getInstancePowerData(parsData.get(INSTANT_POWER)));
            watAdvertisementStatus.setPowerIndex(AdvertisementFactoryHelper.getPowerIndexData(parsData.get(POWER_INDEX)));
        }
    }

    private static void setDataForBaseSmartSensor(SmartSensorAdvertisementStatus smartSensorAdvertisementStatus, SparseArray<byte[]> parsData) {
        // Only motion and door types are handled, matching the two types for which
        // createSimpleStatus builds this status; any other type throws.
        switch (smartSensorAdvertisementStatus.getType()) {
            case SMART_MOTION:
                setDataForMotion(smartSensorAdvertisementStatus, parsData);
                break;
            case SMART_DOOR:
                setDataForDoor(smartSensorAdvertisementStatus, parsData);
                break;
            default:
                throw new RuntimeException("Not supported type: " + smartSensorAdvertisementStatus.getType());
        }
    }

    private static void setDataForDoor(SmartSensorAdvertisementStatus smartSensorAdvertisementStatus, SparseArray<byte[]> parsData) {
        // The door code must be present for any update; battery level is passed as null when the
        // frame lacks it.
        if (parsData.get(DOOR_CODE) != null) {
            smartSensorAdvertisementStatus.setBatteryLevel(AdvertisementFactoryHelper.getBatteryLevel(parsData.get(BATTERY_LEVEL_CODE)));
            smartSensorAdvertisementStatus.setOnOFF(AdvertisementFactoryHelper.getPowerOnFromCode(parsData.get(DOOR_CODE)));
        }
    }

    private static void setDataForMotion(SmartSensorAdvertisementStatus smartSensorAdvertisementStatus, SparseArray<byte[]> parsData) {
        // Same pattern as the door, with the motion code as the required marker.
        if (parsData.get(MOTION_CODE) != null) {
            smartSensorAdvertisementStatus.setBatteryLevel(AdvertisementFactoryHelper.getBatteryLevel(parsData.get(BATTERY_LEVEL_CODE)));
            smartSensorAdvertisementStatus.setOnOFF(AdvertisementFactoryHelper.getPowerOnFromCode(parsData.get(MOTION_CODE)));
        }
    }

    private static void setDataForSmartLightGroup(SmartLiteGroupAdvertisementStatus smartLiteGroupAdvertisementStatus, SparseArray<byte[]> parsData, boolean secondVersion) {
        // Colour data is the required marker. Power output is passed even if absent, while mode is
        // applied only when present, so a frame without it keeps the previous mode.
        if (parsData.get(LED_WRGB_CODE) != null) {
            smartLiteGroupAdvertisementStatus.setSettings(AdvertisementFactoryHelper.getColorFromCode(parsData.get(LED_WRGB_CODE)));
            smartLiteGroupAdvertisementStatus.setPowerOn(AdvertisementFactoryHelper.getPowerOnFromCode(parsData.get(POWER_OUTPUT_CODE)));
            smartLiteGroupAdvertisementStatus.setSecondVersion(secondVersion);
            byte[] dataMode = parsData.get(PLUG_MODE);
            if (dataMode != null) {
                smartLiteGroupAdvertisementStatus.setMode(AdvertisementFactoryHelper.getModeFromData(dataMode));
            }
        }
    }

    /**
     * Converts a signed Java byte to its unsigned value in 0..255; for example (byte)0xFF is -1
     * and becomes 255, which the 0xFF search in getManufacturerDataFrom depends on.
     */
    public static int byteToInt(byte value) {
        int unsigned = value;
        if (unsigned < 0) {
            unsigned += 256;
        }
        return unsigned;
    }

    private static byte[] getManufacturerDataFrom(byte[] advertisingData) {
        // Read till end of array or special code; the length byte precedes the special code
        int offset = 0;
        // The first 0xFF byte anywhere in the advertising data is taken as the marker, and the
        // byte just before it is read as the block length.
        while (offset < advertisingData.length && byteToInt(advertisingData[offset]) != 0xFF) {
            offset++;
        }
        // Example: for 02 01 06 05 FF AA BB CC the marker is at index 4, so offset becomes 3 and
        // the length byte is 05.
        offset--;
        byte[] data;
        // offset is -1 when 0xFF is the very first byte and length-1 when no 0xFF was found. Both
        // yield an empty block, which recognizeData turns into null.
        if (offset < 0 || offset >= advertisingData.length - 1) {
            data = new byte[0];
        } else {
            Log.i(TAG, "getManufacturerDataFrom[" + offset + "]=" + advertisingData[offset]);
            data = getPackageFromData(advertisingData, offset);
        }
        return data;
    }

    private static byte[] getPackageFromData(byte[] advertisingData, int offset) {
        // The advertised length is clamped to the bytes left after the length byte so the copy
        // cannot overrun. In the example above min(5, 8-3-1) = 4 bytes, FF AA BB CC, are copied,
        // so the block begins with the 0xFF marker itself.
        int count = Math.min(byteToInt(advertisingData[offset]), advertisingData.length - offset - 1);
        Log.i(TAG, "getPackageFromData[" + offset + "]=" + count);
        byte[] dataPackage = new byte[count];
        System.arraycopy(advertisingData, offset + 1, dataPackage, 0, count);
        return dataPackage;
    }

    private static void showByte(byte[] data, String var) {
        StringBuilder textData = new StringBuilder(var + " ");
        for (int i = 0; i < data.length; i++) {

            // Bytes are logged as hex in rows of ten, each row prefixed with the label; 23 bytes
            // give rows of 10, 10 and 3.
            if (i != 0 && (i % 10) == 0) {
                Log.d(TAG, "AdvertingData- " + textData.toString());
                textData = new StringBuilder(var + " ");
            }
            textData.append(String.format("%02X ", data[i]));
            textData.append(" ");
        }
        // The builder always holds at least the label, so the last row is always logged, including
        // a label-only line for empty data.
        if (textData.length() != 0) {
            Log.d(TAG, "AdvertingData- " + textData.toString());
        }
    }

    public static AdvertisementStatus createStatus(SmartDeviceOrGroup group) {
        SmartDevice device = group.getDevice();
        // An entry with no device gets a light-group status; otherwise the device type selects the
        // subclass.
        if (device != null) {
            return createSimpleStatus(device);
        } else {
            return new SmartLiteGroupAdvertisementStatus();
        }
    }

    private static AdvertisementStatus createSimpleStatus(SmartDevice device) {
        AdvertisementStatus advertisementStatus;
        switch (device.getType()) {
            case SMART_MOTION:
            case SMART_DOOR:
                // Motion and door share one status class that keeps the device type, so
                // setDataForBaseSmartSensor can branch on it.
                advertisementStatus = new SmartSensorAdvertisementStatus(device.getType());
                break;
            case SMART_LITE:
                advertisementStatus = new SmartLiteAdvertisementStatus();
                break;
            case SMART_CLIM:
                advertisementStatus = new SmartClimAdvertisementStatus();
                break;
            case SMART_PLUG:
                advertisementStatus = new SmartPlugAdvertisementStatus();
                break;
            case SMART_WAT:
                advertisementStatus = new SmartWatAdvertisementStatus();
                break;
            default:
                throw new RuntimeException("Type not supported: " + device.getType());
        }
        return advertisementStatus;
    }

    public static void setDataForSmartClim(SmartClimAdvertisementStatus climStatus, SparseArray<byte[]> scanResult) {
        // Humidity is the marker for a climate frame; temperature, pressure and battery level are
        // passed as null when absent.
        if (scanResult.get(HUMIDITY_CODE) != null) {
            climStatus.setHumidity(AdvertisementFactoryHelper.getHumidityFromData(scanResult.get(HUMIDITY_CODE)));
            climStatus.setTemperature(AdvertisementFactoryHelper.getTemperatureFromData(scanResult.get(TEMPERATURE_CODE)));
            climStatus.setPressure(AdvertisementFactoryHelper.getPressureFromData(scanResult.get(ATM_PRESSURE__CODE)));
            climStatus.setBatteryLevel(AdvertisementFactoryHelper.getBatteryLevel(scanResult.get(BATTERY_LEVEL_CODE)));
        }
    }

    private static void setDataForSmartPlug(SmartPlugAdvertisementStatus smartPlugAdvertisementStatus, SparseArray<byte[]> scanResult, byte[] manufactoringData) {
        // Power output is the required marker; temperature may be passed as null, and mode is
        // applied only when present.
        if (scanResult.get(POWER_OUTPUT_CODE) != null) {
            smartPlugAdvertisementStatus.setOnOFF(AdvertisementFactoryHelper.getPowerOnFromCode(scanResult.get(POWER_OUTPUT_CODE)));
            smartPlugAdvertisementStatus.setTemperature(AdvertisementFactoryHelper.getTemperatureFromData(scanResult.get(TEMPERATURE_CODE)));
            byte[] modeData = scanResult.get(PLUG_MODE);
            if (modeData != null) {
                smartPlugAdvertisementStatus.setMode(AdvertisementFactoryHelper.getModeFromData(modeData));
            }
        }
    }

    private static void setDataForSmartLight(SmartLiteAdvertisementStatus smartLightStatus, SparseArray<byte[]> scanResult, boolean secondVersion) {
        // Colour data is the required marker, and the version flag comes from the block-length
        // check in setData. Mode is applied only when present.
        if (scanResult.get(LED_WRGB_CODE) != null) {
            smartLightStatus.setSettings(AdvertisementFactoryHelper.getColorFromCode(scanResult.get(LED_WRGB_CODE)));
            smartLightStatus.setPowerOn(AdvertisementFactoryHelper.getPowerOnFromCode(scanResult.get(POWER_OUTPUT_CODE)));
            smartLightStatus.setSecondVersion(secondVersion);
            byte[] dataMode = scanResult.get(PLUG_MODE);
            if (dataMode != null) {
                smartLightStatus.setMode(AdvertisementFactoryHelper.getModeFromData(dataMode));
            }
        }
    }

    private static void showExtractedData(SparseArray<byte[]> scanResult) {
        for (int i = 0; i < scanResult.size(); i++) {
            int type = scanResult.keyAt(i);
            byte[] value = scanResult.get(type);
            showByte(value, "smart  value[" + type + "]");
        }
    }
}
