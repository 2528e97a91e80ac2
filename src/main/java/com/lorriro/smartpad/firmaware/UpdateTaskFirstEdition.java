/*
 * Uploads a firmware image to a Bluetooth LE device. It writes an 8-byte header taken from the
 * image, waits for the device to notify a requested block, and then streams blocks in order while
 * publishing the byte count sent. The notification callback and the upload loop share a
 * RequestedBlock: the callback writes the block number and the loop polls it every 10 ms. In safe
 * mode each block waits for the device to request it. Otherwise the notifications are dropped
 * after the first one, and write confirmations counted by a CharacteristicWriteListener pace every
 * fourth block.
 */
package com.lorriro.smartpad.firmaware;

import android.util.Log;

import com.lorriro.smartpad.devices.FirmwareBlock;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.services.update.CharacteristicWriteListener;
import com.lorriro.smartpad.services.update.RequestedBlock;

import java.util.Arrays;

import pl.zalbeno.bluetoothle.ObservableValue;

public class UpdateTaskFirstEdition extends BaseUpdateTaskFirstEdition {
    public static final String TAG = "UpdateTaskFirstEdition";

    public UpdateTaskFirstEdition(final UpdateTask.UpdateTaskListener aListener) {
        super(aListener);
    }

    @Override
    protected boolean updateFirmware(final boolean safeUpdateMode)
            throws InterruptedException {
        // Starts as null so the finally block removes the listener only if it was created.
        CharacteristicWriteListener onCharacteristicWriteListener = null;
        final SmartDevice device = getListener().getDevice();
        // The notification is registered before the header is written in the inner method, so the
        // device's first block request can be caught.
        getListener().getEventsHelper().registerNotification(this, device.firmwareBlock());

        // Written from the notification callback and polled by the upload loop.
        final RequestedBlock requestedBlock = new RequestedBlock();
        getListener().getEventsHelper().registerOnValueChangedListener(
                this, device.firmwareBlock(), new ObservableValue.OnValueChangedListener<FirmwareBlock>() {

                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<FirmwareBlock> aFirmwareBlock) {
                        Log.d(TAG, String.format("firmwareBlock: %s",
                                !aFirmwareBlock.hasValue() ? "null" : aFirmwareBlock.getValue().toString()));

                        requestedBlock.setNumber(aFirmwareBlock.getValue().getNumber());

                        // Outside safe mode only the first notification is needed, so every event
                        // under this task's key is unregistered at once.
                        if (!safeUpdateMode) {
                            getListener().getEventsHelper().unregisterAllEvents(getEventKey());
                        }
                    }
                });

        try {
            onCharacteristicWriteListener = new CharacteristicWriteListener();

            return updateFirmware(onCharacteristicWriteListener, requestedBlock);
        } catch (final Exception anException) {
            anException.printStackTrace();
        }
        finally {
            // Runs whatever the outcome, so the write listener never stays attached to the device.
            if (onCharacteristicWriteListener != null) {
                device.removeOnCharacteristicWriteListener(onCharacteristicWriteListener);
            }
        }
        return false;
    }

    private boolean updateFirmware(final CharacteristicWriteListener aOnCharacteristicWriteListener,
                                   final RequestedBlock aRequestedBlock)
            throws InterruptedException {

        final SmartDevice device = getListener().getDevice();

        byte[] header = new byte[8];
        // Bytes 4 to 11 of the image form the header, so the image must hold at least 12 bytes or
        // arraycopy throws.
        System.arraycopy(getFirmware().getContent(), 4, header, 0, 8);
        Log.d(TAG, "mFirmware,header= [" + Arrays.toString(header) + "]");
        device.firmware().write(header);

        // Polls every 10 ms with no time limit. Only cancellation or isRequestBlockIncorrect
        // turning false ends the wait.
        while (!isCancelled() && isRequestBlockIncorrect(aRequestedBlock)) {
            Thread.sleep(10);
        }

        final boolean safeUpdateMode = getListener().isSafeUpdateMode();
        int blockNumber = 0;
        int currentFirmwareIndex = 0;
        final SmartDevice.FirmwareBlockType firmwareBlock = device.firmwareBlock();

        if (!safeUpdateMode) {
            device.addOnCharacteristicWriteListener(aOnCharacteristicWriteListener);
        }
        // The index advances by the size of each block createBlock returns, and the loop ends once
        // the whole image is sent.
        while (currentFirmwareIndex < getFirmware().getContent().length) {
            if (safeUpdateMode) {
                int counter = 0;
                // Block numbers start at 0. Block n is sent only after the device has notified n
                // as its requested block.
                while (!isCancelled() && blockNumber != aRequestedBlock.getNumber()) {
                    // 3000 polls of 10 ms give up after about 30 seconds and report failure.
                    if (counter++ == 3000) {
                        return false;
                    }
                    Thread.sleep(10);
                }
            }

            if (isCancelled()) {
                return false;
            }

            final FirmwareBlock block = createBlock(blockNumber, getFirmware().getContent(),
                    currentFirmwareIndex);
            currentFirmwareIndex += block.getBytes().length;

            firmwareBlock.write(block);

            blockNumber++;

            publishProgress(currentFirmwareIndex);

            // Pauses after blocks 4, 8, 12 and so on. Outside safe mode it first waits until the
            // write listener counts as many writes as blocks sent: after 8 blocks, getWritten()
            // must reach 8. Both modes then sleep 100 ms.
            if (blockNumber % 4 == 0) {
                if (!safeUpdateMode) {
                    int counter = 0;
                    while (blockNumber != aOnCharacteristicWriteListener.getWritten()
                            && !isCancelled()) {
                        if (counter++ == 3000) {
                            return false;
                        }
                        Thread.sleep(10);
                    }
                }
                Thread.sleep(100);
            }
        }

        return true;
    }
}
