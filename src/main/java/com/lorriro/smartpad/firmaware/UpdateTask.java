/*
 * Contract for a firmware update that can be started with a firmware image and cancelled, together
 * with the listener that shows its progress and results.
 */
package com.lorriro.smartpad.firmaware;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.services.update.Firmware;
import com.lorriro.smartpad.ui.EventListner;

public interface UpdateTask {
    void beginUpdate(Firmware firmware);
    void cancelUpdate();

    /**
     * Receives progress and the final result, and also supplies the event helper, the safe-mode
     * flag and the device.
     */
    interface UpdateTaskListener {
        void showFirmwareProgressMessage();
        void updateFirmwareProgress(Integer value);
        void showUpdateFailMessage(int resId);
        void finishUpdate(boolean success);
        EventListner getEventsHelper();
        boolean isSafeUpdateMode();
        SmartDevice getDevice();
    }
}
