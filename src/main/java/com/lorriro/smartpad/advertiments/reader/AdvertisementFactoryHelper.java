package com.lorriro.smartpad.advertiments.reader;

import pl.zalbeno.utils.ByteConverter;

public class AdvertisementFactoryHelper {

    /**
     * It gets humidity from advertiser data.
     * The value is clamped to 0..99 percent.
     *
     * @param humidityData advertiser data
     * @return humidity in percent
     */
    public static byte getHumidityFromData(byte[] humidityData) {
        // Clamping to 0..99 keeps the byte cast below from wrapping.
        int humidityInPercent = (int) Math.max(0, Math.min(99, ByteConverter.byteToInt(humidityData[0])));
        return (byte) humidityInPercent;
    }

    /**
     * It gets temperature from advertiser data.
     * Temperature is draw like value 307 for example has to be divide by 10:
     * 30.7^C
     *
     * @param temperatureData advertiser data
     * @return Float value temperature in celcius
     */
    public static float getTemperatureFromData(byte[] temperatureData) {
        // Example: bytes {0x33, 0x01} give 0x0133 = 307, so 30.7. Bytes {0xF6, 0xFF} give -10, so
        // -1.0.
        return floatFroByte(temperatureData) / 10.0f;
    }

    // Little-endian: low byte unsigned, high byte signed.
    private static float floatFroByte(byte[] temperatureData) {
        // The high byte stays signed so negative readings keep their sign after the shift. Needs
        // at least two bytes.
        int temp = (temperatureData[1]) << 8;
        // The low byte is made unsigned; e.g. 0x80 adds 128, not -128.
        int rawTemperature = temperatureData[0] >= 0 ? temperatureData[0] : temperatureData[0] + 256;
        float temperature = temp + rawTemperature;
        return temperature;
    }

    /**
     * It gets preasure from advertiser data.
     *
     * @param coldBrightData advertiser data
     * @return first byte of the data
     */
    public static int getPressureFromData(byte[] coldBrightData) {
        // Signed, so the result is -128..127.
        return coldBrightData[0];
    }

    /**
     * It gets battery level
     *
     * @param coldBrightData advertiser data
     * @return battery level clamped to at most 100
     */
    public static byte getBatteryLevel(byte[] coldBrightData) {
        // The byte is signed, so raw values above 127 arrive negative and clamp to 0; e.g. 0xC8
        // (200) gives 0.
        return (byte) Math.max(0, Math.min(100, coldBrightData[0]));
    }

    /**
     * This method gets power on value from Bytes advertisement
     *
     * @param code data from advertisement
     * @return boolean if power on is active
     */
    public static boolean getPowerOnFromCode(byte[] code) {
        // Only exactly 1 means on.
        return code[0] == 1;
    }

    /**
     * This method gets Colors from Bytes advertisement
     *
     * @param code data from advertisement
     * @return the data unchanged
     */
    public static byte[] getColorFromCode(byte[] code) {
        // The same array is returned, not a copy.
        return code;
    }

    /**
     * This method gets Color mode from Bytes advertisement
     *
     * @param mode advertisement
     * @return byte
     */
    public static byte getModeFromData(byte[] mode) {
        return mode[0];
    }

    /**
     * It gets instant power from advertiser data.
     * float value divided by 10 will be returned
     *
     * @param powerData advertiser data
     * @return Float value power
     */
    public static float getInstancePowerData(byte[] powerData) {
        return floatFroByte(powerData) / 10.0f;
    }

    /**
     * It gets power index from advertiser data.
     *
     * @param powerData advertiser data
     * @return Float value power index
     */
    public static float getPowerIndexData(byte[] powerData) {
        // Unlike power and temperature, this raw value is not divided by 10.
        return floatFroByte(powerData);
    }
}
