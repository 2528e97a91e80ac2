package pl.zalbeno.utils;

/**
 * Conversions between bytes and ints.
 */
public final class ByteConverter {
    private ByteConverter() {
    }

    /**
     * Reads the byte as unsigned: 0..255.
     */
    public static int byteToInt(byte value) {
        return value & 0xFF;
    }

    /**
     * Keeps the lowest 8 bits of the value.
     */
    public static byte intToByte(int value) {
        return (byte) value;
    }
}
