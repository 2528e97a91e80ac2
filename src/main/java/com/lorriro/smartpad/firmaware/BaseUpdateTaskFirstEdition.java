/*
 * Runs a firmware update on an AsyncTask background thread and reports to an UpdateTaskListener.
 * beginUpdate stores the firmware and starts the task, onPreExecute shows the progress message,
 * and doInBackground reports 0% before handing the work to the subclass's updateFirmware.
 * onPostExecute or onCancelled then finishes the update. Event registrations under getEventKey()
 * are dropped when the background work ends, and again on finish or cancel. Any exception in the
 * background becomes a false result.
 */
package com.lorriro.smartpad.firmaware;

import android.os.AsyncTask;
import android.util.Log;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.FirmwareBlock;
import com.lorriro.smartpad.services.update.Firmware;
import com.lorriro.smartpad.services.update.RequestedBlock;

public abstract class BaseUpdateTaskFirstEdition extends AsyncTask<Void, Integer, Boolean> implements UpdateTask {

    private static final String TAG = BaseUpdateTaskFirstEdition.class.getSimpleName();

    private final UpdateTaskListener listener;

    private Firmware mFirmware;

    protected boolean isRequestBlockIncorrect(RequestedBlock requestedBlock) {
        // A requested block number of -1 marks the request as invalid.
        return requestedBlock.getNumber() == -1;
    }

    public BaseUpdateTaskFirstEdition(UpdateTaskListener listener) {
        this.listener = listener;
    }

    public void beginUpdate(Firmware firmware) {
        mFirmware = firmware;
        // The firmware is stored before execute() so the background work can read it through
        // getFirmware(); an AsyncTask instance can run only once, so each update needs a new task.
        execute();
    }

    public void cancelUpdate() {
        // cancel(false) does not interrupt the running thread, and onCancelled then runs instead
        // of onPostExecute.
        cancel(false);
    }

    @Override
    protected void onPreExecute() {
        listener.showFirmwareProgressMessage();
    }

    public UpdateTaskListener getListener() {
        return listener;
    }

    protected Object getEventKey() {
        return this;
    }

    public Firmware getFirmware() {
        return mFirmware;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.updateFirmwareProgress(values[0]);
    }

    @Override
    protected void onCancelled() {
        listener.getEventsHelper().unregisterAllEvents(getEventKey());
        listener.finishUpdate(false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            boolean safeMode = getListener().isSafeUpdateMode();
            publishProgress(0);
            return updateFirmware(safeMode);
        } catch (Exception exception) {
            exception.printStackTrace();
            MessagePresenter.getInstance().showException(exception);
            return false;
        } finally {
            // Runs on success, failure and exception alike, so registrations under this task's key
            // never outlive the background work.
            getListener().getEventsHelper().unregisterAllEvents(getEventKey());
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (!success) { // show error message
                listener.showUpdateFailMessage(R.string.firmware_update_failed);
            }
            listener.getEventsHelper().unregisterAllEvents(getEventKey());
            listener.finishUpdate(success);
        } catch (Exception exception) {
            exception.printStackTrace();
            MessagePresenter.getInstance().showException(exception);
        }
    }

    protected FirmwareBlock createBlock(int blockNumber, byte[] data, int startFrom) {

        // Blocks are at most 16 bytes and the last one can be shorter; for example, 40 bytes of
        // data with startFrom 32 yields an 8-byte block.
        byte[] block = new byte[Math.min(16, data.length - startFrom)];
        Log.d(TAG, String.format("createBlock %d starting from %d", blockNumber, startFrom));
        // Copy block from data
        System.arraycopy(data, startFrom, block, 0, block.length);

        // Create data block
        return new FirmwareBlock(blockNumber, block);
    }

    protected abstract boolean updateFirmware(boolean setWaitingBeforeWrite) throws InterruptedException;
}
