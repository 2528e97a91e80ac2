package com.lorriro.smartpad.firmaware;

import android.util.Log;

import com.lorriro.smartpad.devices.SecondEditionBlockFirmware;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceSecondUpdate;
import com.lorriro.smartpad.services.update.CharacteristicWriteListener;

import java.util.Arrays;

/**
 * Firmware update of second-edition devices (SmartDeviceSecondUpdate). Everything goes to the one
 * raw block characteristic (SecondEditionBlockFirmware), written without response, and the device
 * sends no block requests, so there is no safe mode: blocks are paced by counting confirmed writes,
 * as UpdateTaskFirstEdition does outside safe mode.
 * <p>
 * Every packet is 20 bytes: a 16-bit little-endian index, 16 payload bytes and a CRC-16
 * (polynomial 0xA001, start 0xFFFF, little-endian) of the first 18 bytes. The update sends the
 * version and start commands (indexes 0xFF00, 0xFF01, zero payload), then the image in 16-byte
 * blocks numbered from 0 (the last one padded with 0xFF), then the end command (0xFF02) whose
 * payload starts with the last block number and its bitwise complement, both little-endian.
 * </p>
 */
public class UpdateTaskSecondEdition extends BaseUpdateTaskFirstEdition {
    public static final String TAG = "UpdateTaskSecondEdition";

    private static final int CMD_OTA_VERSION = 0xFF00;
    private static final int CMD_OTA_START = 0xFF01;
    private static final int CMD_OTA_END = 0xFF02;

    private static final int INDEX_SIZE = 2;
    private static final int PAYLOAD_SIZE = 16;
    private static final int CRC_SIZE = 2;

    public UpdateTaskSecondEdition(final UpdateTask.UpdateTaskListener aListener) {
        super(aListener);
    }

    @Override
    protected boolean updateFirmware(final boolean safeUpdateMode)
            throws InterruptedException {
        final SmartDevice device = getListener().getDevice();

        // A device that is not second edition, or whose model has not been read yet, has no block
        // characteristic: the update fails.
        if (!(device instanceof SmartDeviceSecondUpdate)) {
            return false;
        }
        final SecondEditionBlockFirmware blockFirmware =
                ((SmartDeviceSecondUpdate) device).getSecondEditionBlockFirmware();
        if (blockFirmware == null) {
            return false;
        }

        final CharacteristicWriteListener onCharacteristicWriteListener = new CharacteristicWriteListener();
        device.addOnCharacteristicWriteListener(onCharacteristicWriteListener);
        try {
            return updateFirmware(blockFirmware, onCharacteristicWriteListener);
        } finally {
            device.removeOnCharacteristicWriteListener(onCharacteristicWriteListener);
        }
    }

    private boolean updateFirmware(final SecondEditionBlockFirmware aBlockFirmware,
                                   final CharacteristicWriteListener aOnCharacteristicWriteListener)
            throws InterruptedException {
        final byte[] content = getFirmware().getContent();
        int packetsSent = 0;

        aBlockFirmware.write(createPacket(CMD_OTA_VERSION, new byte[PAYLOAD_SIZE]));
        packetsSent++;
        aBlockFirmware.write(createPacket(CMD_OTA_START, new byte[PAYLOAD_SIZE]));
        packetsSent++;

        if (!waitForWrites(aOnCharacteristicWriteListener, packetsSent)) {
            return false;
        }

        int blockNumber = 0;
        int currentFirmwareIndex = 0;

        while (currentFirmwareIndex < content.length) {
            if (isCancelled()) {
                return false;
            }

            aBlockFirmware.write(createPacket(blockNumber, createPayload(content, currentFirmwareIndex)));
            packetsSent++;
            currentFirmwareIndex = Math.min(currentFirmwareIndex + PAYLOAD_SIZE, content.length);
            blockNumber++;

            publishProgress(currentFirmwareIndex);

            // After every 4th block wait, up to about 30 s, until all packets are confirmed, then
            // pause 100 ms.
            if (blockNumber % 4 == 0) {
                if (!waitForWrites(aOnCharacteristicWriteListener, packetsSent)) {
                    return false;
                }
                Thread.sleep(100);
            }
        }

        final int lastBlockNumber = blockNumber - 1;
        final byte[] endPayload = new byte[PAYLOAD_SIZE];
        endPayload[0] = (byte) lastBlockNumber;
        endPayload[1] = (byte) (lastBlockNumber >> 8);
        endPayload[2] = (byte) ~lastBlockNumber;
        endPayload[3] = (byte) (~lastBlockNumber >> 8);
        Log.d(TAG, String.format("end of image, last block %d", lastBlockNumber));
        aBlockFirmware.write(createPacket(CMD_OTA_END, endPayload));
        packetsSent++;

        return waitForWrites(aOnCharacteristicWriteListener, packetsSent);
    }

    /**
     * 3000 polls of 10 ms; false on timeout or cancellation.
     */
    private boolean waitForWrites(final CharacteristicWriteListener aOnCharacteristicWriteListener,
                                  final int packetsSent)
            throws InterruptedException {
        int counter = 0;
        while (aOnCharacteristicWriteListener.getWritten() < packetsSent) {
            if (isCancelled() || counter++ == 3000) {
                return false;
            }
            Thread.sleep(10);
        }
        return !isCancelled();
    }

    private byte[] createPayload(final byte[] data, final int startFrom) {
        final byte[] payload = new byte[PAYLOAD_SIZE];
        final int length = Math.min(PAYLOAD_SIZE, data.length - startFrom);

        System.arraycopy(data, startFrom, payload, 0, length);
        Arrays.fill(payload, length, PAYLOAD_SIZE, (byte) 0xFF);
        return payload;
    }

    private byte[] createPacket(final int index, final byte[] payload) {
        final byte[] packet = new byte[INDEX_SIZE + PAYLOAD_SIZE + CRC_SIZE];

        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        System.arraycopy(payload, 0, packet, INDEX_SIZE, PAYLOAD_SIZE);

        final int crc = crc16(packet, INDEX_SIZE + PAYLOAD_SIZE);
        packet[INDEX_SIZE + PAYLOAD_SIZE] = (byte) crc;
        packet[INDEX_SIZE + PAYLOAD_SIZE + 1] = (byte) (crc >> 8);
        return packet;
    }

    private static int crc16(final byte[] data, final int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int bits = data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >> 1) ^ (((crc ^ bits) & 1) != 0 ? 0xA001 : 0);
                bits >>= 1;
            }
        }
        return crc;
    }
}
