/*
 * Pairs a firmware block number with an optional payload of exactly BLOCK_SIZE bytes.
 */
package com.lorriro.smartpad.devices;

public class FirmwareBlock {
    public static final int BLOCK_SIZE = 16;

    final private int mNumber;
    final private byte[] mBytes;

    public FirmwareBlock(int number) {
        // No payload: this is the form built when only a block number is parsed from the device.
        this(number, null);
    }

    public FirmwareBlock(int number, byte[] bytes) {
        // A null payload passes; a 15-byte array, for example, throws IllegalArgumentException.
        if (bytes != null && bytes.length != BLOCK_SIZE) {
            throw new IllegalArgumentException(String.format("Invalid block size %d. Expected %d.", bytes.length, BLOCK_SIZE));
        }
        mNumber = number;
        mBytes = bytes;
    }

    public int getNumber() {
        return mNumber;
    }

    public byte[] getBytes() {
        return mBytes;
    }

    @Override
    public String toString() {
        return String.format("block #%d, length %d", mNumber, mBytes != null ? mBytes.length : 0);
    }
}
