/*
 * Runs a firmware update for one device on a background AsyncTask while a progress dialog and a
 * wake lock are active. updateDevice loads the firmware image, sizes the dialog to the image's
 * byte length and starts the task. The task sends eight header bytes and waits for the device to
 * report a requested block. It then streams 16-byte blocks, paced either by the device's block
 * requests in safe mode or by counted write confirmations after every fourth block. Cancelling
 * flags the task, whose loops poll isCancelled; both completion callbacks unregister events,
 * release the wake lock and clear mTask.
 */
package com.lorriro.smartpad.services.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.FirmwareBlock;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.ui.EventListner;
import com.lorriro.smartpad.utils.WakeLockHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Check;

/**
 * Controller used for updating a single {@link SmartDevice} to a newer firmware.
 */
public class UpdateController {

    private static final String TAG = UpdateController.class.getName();
    private static String mPendingUpdateAddress;
	
	private final Object mSyncRoot;
	private final Context mContext;
	private final WakeLockHelper mWakeLockHelper;
	private final EventListner mEventsHelper;
	private final SmartDevice mDevice;
	private final ProgressDialog mProgressDialog;
	/**
	 * Null until updateDevice starts a task; reset to null when the task finishes or is cancelled.
	 */
	private UpdateDeviceTask mTask;

	/**
	 * The whole firmware image; its length is both the dialog maximum and the end condition of the
	 * block loop.
	 */
	private byte[] mFirmwareContents;

    /**
     * Gets address of next device to be updated.
     * @return Address of next device to be updated.
     */
    public static String getPendingUpdateAddress() {
        return mPendingUpdateAddress;
    }

    /**
     * Sets address of next device to be updated.
     */
    public static void setPendingUpdateAddress(String address) {
        mPendingUpdateAddress = address;
    }

    /**
     * Creates a new instance of {@link UpdateController} class.
	 * @param context Object allowing access to application-specific resources and classes.
     * @param eventsHelper Helper for registering/unregistering to events.
	 * @param device Device which is about to be updated.
     */
	public UpdateController(Context context, EventListner eventsHelper, SmartDevice device) {

        Check.Argument.isNotNull(context, "context");
        Check.Argument.isNotNull(eventsHelper, "eventsHelper");
        Check.Argument.isNotNull(device, "device");

        mSyncRoot = new Object();
		mContext = context;
		mWakeLockHelper = new WakeLockHelper(context);
		mEventsHelper = eventsHelper;
        mDevice = device;
		mProgressDialog = new ProgressDialog(context, R.style.ProgressDialogTheme);
		mProgressDialog.setMessage(String.format(context.getString(R.string.firmware_updating), mDevice.getName()));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setIndeterminate(false);
		// A null format hides the numeric current/max text, leaving only the bar and its
		// percentage.
		mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setCanceledOnTouchOutside(false);
		// Dismissing the dialog with Back goes through cancel, so the running task stops at its
		// next isCancelled poll.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		mTask = null;
	}

    /**
     * Updates {@link SmartDevice} managed by this controller to a newer firmware.
     */
    public void updateDevice() {
		try {

            // Any failure here, such as while loading the firmware, is shown to the user and no
            // task is started.
            mFirmwareContents = FirmwarePersister.getInstance().getFirmware(mDevice);

			mProgressDialog.setMax(mFirmwareContents.length);

			mTask = new UpdateDeviceTask();
            mTask.execute();

		} catch (Exception e) {
			MessagePresenter.getInstance().showException(e);
		}
	}

    /**
     * Cancels updating the {@link SmartDevice} managed by this controller.
     */
	public void cancel() {
		synchronized (mSyncRoot) {
			if (mTask != null) {
				// Passing false lets a sleep or write in progress finish; the background loops
				// then see isCancelled and return false, and onCancelled runs instead of
				// onPostExecute.
				mTask.cancel(false);
			}
		}
	}

    /**
     * Updates {@link SmartDevice} in background on separate thread.
     */
    private class UpdateDeviceTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mProgressDialog.show();
            mWakeLockHelper.setEnabled(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                boolean isSafeUpdate = SmartSettingsProvider.getSmartPadSettings().isSafeUpdateMode();

                publishProgress(0);
                // Both the notification and the listener are registered with this task as owner,
                // so unregisterAllEvents(this) removes them together.
                mEventsHelper.registerNotification(this, mDevice.firmwareBlock());
                final RequestedBlock requestedBlock = new RequestedBlock();
                mEventsHelper.registerOnValueChangedListener(this, mDevice.firmwareBlock(), new ObservableValue.OnValueChangedListener<FirmwareBlock>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<com.lorriro.smartpad.devices.FirmwareBlock> value) {
                        Log.d(TAG, String.format("firmwareBlock: %s", !value.hasValue() ? "null" : value.getValue().toString()));
                        requestedBlock.setNumber(value.getValue().getNumber());
                        // Outside safe mode only the first request is needed to start the
                        // transfer, so the task unsubscribes after it and paces itself by write
                        // confirmations instead.
                        if (!isSafeUpdate) {
                            mEventsHelper.unregisterAllEvents(UpdateDeviceTask.this);
                        }
                    }
                });

                CharacteristicWriteListener characteristicWriteListener = null;
                try {
                    int waitCount;

                    // sends the 8 firmware header bytes found at offset 4.
                    final byte[] firmwareInfo = new byte[8];
                    // Copies bytes 4 to 11 of the image; an image shorter than 12 bytes makes
                    // arraycopy throw, which the outer catch reports as a false result.
                    System.arraycopy(mFirmwareContents, 4, firmwareInfo, 0, 8);
                    mDevice.firmware().write(firmwareInfo);

                    // waits until the device requests the first block.
                    while (!isCancelled()) {
                        // Polls every 10 ms until the listener has stored a number other than -1;
                        // no timeout applies, and only cancellation ends the wait early.
                        if (requestedBlock.getNumber() != -1) break;
                        Thread.sleep(10);
                    }

                    int currentBlockIndex = 0;
                    int currentBlockOffset = 0;

                    FirmwareBlock firmwareBlock = null;
                    SmartDevice.FirmwareBlockType firmwareBlockType = mDevice.firmwareBlock();

                    final CharacteristicWriteListener writeListener;
                    if (!isSafeUpdate) {
                        writeListener = new CharacteristicWriteListener();
                        characteristicWriteListener = writeListener;
                        mDevice.addOnCharacteristicWriteListener(writeListener);
                    } else {
                        writeListener = null;
                    }

                    // Each pass sends one block; a 100-byte image gives six 16-byte blocks and a
                    // final 4-byte block, with indexes 0 to 6.
                    while (currentBlockOffset < mFirmwareContents.length) {

                        if (isSafeUpdate) {
                            waitCount = 0;
                            while (!isCancelled()) {
                                if (currentBlockIndex == requestedBlock.getNumber()) break;
                                // Gives up after about 3000 polls of 10 ms, roughly 30 seconds, if
                                // the device never asks for this index.
                                if (waitCount++ == 3000) {
                                    return false;
                                }
                                Thread.sleep(10);
                            }
                        }

                        if (isCancelled()) {
                            return false;
                        }
                        firmwareBlock = createBlock(currentBlockIndex, mFirmwareContents, currentBlockOffset);
                        currentBlockOffset += firmwareBlock.getBytes().length;
                        // setReconnect is called before the last block is written, once the new
                        // offset reaches the end of the image.
                        if (currentBlockOffset >= mFirmwareContents.length) {
                            mDevice.setReconnect();
                        }
                        firmwareBlockType.write(firmwareBlock);

                        ++currentBlockIndex;
                        publishProgress(currentBlockOffset);

                        // After blocks 0 to 3 the index is 4, so the task waits until getWritten
                        // reports 4; the same check, with the same limit of about 30 seconds,
                        // follows every fourth block.
                        if (currentBlockIndex % 4 == 0 && !isSafeUpdate) {
                            waitCount = 0;
                            while (currentBlockIndex != writeListener.getWritten() && !isCancelled()) {
                                if (waitCount++ == 3000) {
                                    return false;
                                }
                                Thread.sleep(10);
                            }
                        }

                        Thread.sleep(100);
                    }

                } finally {
                    // Runs on success, timeout, cancellation and exceptions alike, so no
                    // subscription outlives the transfer.
                    mEventsHelper.unregisterAllEvents(this);
                    if (characteristicWriteListener != null) {
                        mDevice.removeOnCharacteristicWriteListener(characteristicWriteListener);
                    }
                }

                return true;

            } catch (Exception ex) {
                // Errors raised on the background thread are shown and turned into false, which
                // onPostExecute reports as a failed update.
                MessagePresenter.getInstance().showException(ex);
                return false;
            }
        }

        private FirmwareBlock createBlock(int number, byte[] buffer, int offset) {
            // A block holds at most 16 bytes; the last one takes only what remains, e.g. 4 bytes.
            byte[] data = new byte[Math.min(16, buffer.length - offset)];

            Log.d(TAG, String.format("createBlock %d starting from %d", number, offset));

            System.arraycopy(buffer, offset, data, 0, data.length);

            return new FirmwareBlock(number, data);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // Same cleanup as onPostExecute, but without the failure message and without removing
            // the stored firmware.
            mEventsHelper.unregisterAllEvents(this);
            mWakeLockHelper.setEnabled(false);
            mTask = null;
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if (!result) {
                    MessagePresenter.getInstance().showInformation(mContext.getString(R.string.firmware_update_failed));
                }
                mEventsHelper.unregisterAllEvents(this);
                mWakeLockHelper.setEnabled(false);
                mTask = null;
                if (mProgressDialog.isShowing()) {
                    // The stored firmware is removed whenever the dialog is still showing, whether
                    // the result was true or false.
                    FirmwarePersister.getInstance().removeFirmware(mDevice);
                    mProgressDialog.dismiss();
                }
            } catch (Exception ex) {
                MessagePresenter.getInstance().showException(ex);
            }
        }
    }
}
