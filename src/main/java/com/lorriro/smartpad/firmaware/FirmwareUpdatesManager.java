/*
 * Checks whether a smart device has newer firmware available and asks the user to install it.
 * checkUpdates registers for changes of the firmware header, or of the revision string when the
 * device has no header support, and one second later reads these values from the device. Each
 * arrival calls setupUpdate, which parses the revision into a version, asks the primary listener
 * for the firmware type and subscribes one listener to FirmwareService. When available firmware of
 * that type is newer, a confirmation dialog appears; otherwise the listeners get onFinish. stop
 * and unregisterEvents drop the service subscription and the device events.
 */
package com.lorriro.smartpad.firmaware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.services.update.AvailableFirmwareListener;
import com.lorriro.smartpad.services.update.Firmware;
import com.lorriro.smartpad.services.update.FirmwareService;
import com.lorriro.smartpad.services.update.FirmwareType;
import com.lorriro.smartpad.ui.EventListner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.utils.Check;
import pl.zalbeno.utils.Version;

public class FirmwareUpdatesManager {
    /**
     * Set by setupUpdate from the primary listener; the service listener compares incoming
     * firmware against it.
     */
    private FirmwareType firmwareType;
    /**
     * Primary listener: it decides the firmware type and is notified before the added listeners.
     */
    private CheckFirmwareUpdates checkUpdateListener = null;
    private SmartDevice device;
    private Context context;
    private EventListner eventListener;
    /**
     * Becomes true when the user confirms the update dialog.
     */
    private boolean forceUpdate = false;

    private List<CheckFirmwareUpdates> checkFirmwareUpdatesListeners = new ArrayList<>();

    private AvailableFirmwareListener availableFirmwareListener;
    /**
     * Result of the last comparison in showUpdate, read by the dialog's OK handler.
     */
    private boolean updateAvailable;

    private static final String TAG = Debug.getClassTag(FirmwareUpdatesManager.class);

    public FirmwareUpdatesManager(CheckFirmwareUpdates listener, Context context, SmartDevice device, EventListner eventListener) {
        checkUpdateListener = listener;
        this.eventListener = eventListener;
        this.device = device;
        this.context = context;
    }

    public void checkUpdates() {
        registerForFirmwareType(device);
        // Cached values are tried first, so a device that was already read needs no wait.
        setupUpdate(device.firmwareRevision().captureValue(), device.firmware().captureValue());

        // Handler() binds to the calling thread's Looper, so checkUpdates must run on a thread
        // that has one, such as the main thread; the reads start after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                device.firmwareRevision().read();
                if (device.isFirmwareTypeSupported()) {
                    device.firmware().read();
                } else {
                    // No header to wait for: a cached revision sets the update up here, a fresh one
                    // through the revision listener.
                    setupUpdate(device.firmwareRevision().captureValue(), device.firmware().captureValue());
                }
            }
        }, 1000);
    }

    private void registerForFirmwareType(final SmartDevice device) {
        // With header support, the header value drives setup and notifications on it are enabled;
        // without it, the revision value drives setup.
        if (device.isFirmwareTypeSupported()) {
            eventListener.registerOnValueChangedListener(device, device.firmware(), new ObservableValue.OnValueChangedListener<byte[]>() {
                @Override
                public void onValueChanged(ObservableValue.CapturedValue<byte[]> value) {
                    // Pairs the new header with whatever revision is cached; setupUpdate waits
                    // until both are present.
                    setupUpdate(device.firmwareRevision().captureValue(), value);
                }
            });
            eventListener.registerNotification(device, device.firmware());
        } else {
            eventListener.registerOnValueChangedListener(device, device.firmwareRevision(), new ObservableValue.OnValueChangedListener<String>() {
                @Override
                public void onValueChanged(ObservableValue.CapturedValue<String> value) {
                    // No header on this device: the fresh revision sets the update up.
                    setupUpdate(value, device.firmware().captureValue());
                }
            });
        }
    }

    private void setupUpdate(final ObservableValue.CapturedValue<String> existingFirmwareRevision, final ObservableValue.CapturedValue<byte[]> existingFirmwareHeader) {
        // The revision is parsed before the gate, so a revision in an unknown format throws even
        // when setup would be skipped.
        final Version existingVersion = getVersionFromFirmwareRevision(existingFirmwareRevision);
        Log.d(TAG, "availableFirmware " + existingFirmwareRevision.hasValue() + " " + existingFirmwareHeader.hasValue());
        if (canReadFirmware(existingFirmwareRevision, existingFirmwareHeader)) {
            // On a null type, setup stops without registering a listener, so a later value can
            // retry.
            firmwareType = checkUpdateListener.getDeviceType(existingVersion, existingFirmwareHeader.hasValue()? existingFirmwareHeader.getValue() : null);
            if (firmwareType == null) {
                return;
            }
            Log.d(TAG, "setupUpdate() called with: existingFirmwareRevision = [" + existingFirmwareRevision + "], existingFirmwareHeader = [" + existingFirmwareHeader + "]");
            // Replaces any previous subscription so that exactly one listener stays on
            // FirmwareService.
            removeAvailableFirmwareListener();
            final AvailableFirmwareListener listener = new AvailableFirmwareListener() {
                @Override
                public void onAvailableFirmware(Firmware firmware) {
                    try {
                        if (firmware != null) {
                            // Firmware of other types is ignored; only the type chosen for this
                            // device goes on to showUpdate.
                            if (firmware.getType() == firmwareType) {
                                showUpdate(existingVersion, firmware);
                            }
                        }
                    } catch (Exception e) {
                        // Errors while showing the update are reported here instead of escaping
                        // into the service callback.
                        try {
                            MessagePresenter.getInstance().showException(e);
                        } catch (Exception ex) {
                            MessagePresenter.getInstance().showException(ex);
                        }
                    }
                }

                @Override
                public FirmwareType getFirmwareType() {
                    return firmwareType;
                }
            };
            addAvailableFirmwareListener(listener);
            // Also checks the firmware the service currently holds for this type, without waiting
            // for the listener to fire.
            showUpdate(existingVersion, FirmwareService.getInstance().getFirmwareAvailable(firmwareType));
        }
    }

    protected boolean canReadFirmware(ObservableValue.CapturedValue<String> existingFirmwareRevision, ObservableValue.CapturedValue<byte[]> existingFirmwareHeader) {
        // Setup goes ahead only with a revision, no active subscription, and a header unless the
        // device lacks header support; the middle check makes setup run once until stop() clears
        // the subscription.
        return existingFirmwareRevision.hasValue() &&
                !hasAvailableFirmwareListener() &&
                (existingFirmwareHeader.hasValue() || !device.isFirmwareTypeSupported());
    }

    protected Version getVersionFromFirmwareRevision(ObservableValue.CapturedValue<String> firmwareRevision) {
        Check.Argument.isNotNull(firmwareRevision, "firmwareRevision");
        Version existingVersion = null;
        if (firmwareRevision.hasValue()) {
            // Trace: "fw v 1.23 b" upper-cases to "FW V 1.23 B". Parsing starts after the first
            // 'V', skips the space, reads major 1 up to the dot, then minor 23, and the space
            // after it yields Version(1, 23).
            String existingFirmwareRevision = firmwareRevision.getValue().toUpperCase(Locale.getDefault());
            int i = existingFirmwareRevision.indexOf('V');
            int versionNum = 0;
            int subVersionNum = 0;
            boolean majorVersionScan = false;
            i++;
            // indexOf returns -1 when there is no 'V', so after the increment i is 0, parsing is
            // skipped, and the exception below follows.
            if (i > 0) {
                majorVersionScan = true;
                while (i < existingFirmwareRevision.length() && Character.isWhitespace(existingFirmwareRevision.charAt(i))) {
                    i++;
                }
                while (i < existingFirmwareRevision.length()) {
                    final char c = existingFirmwareRevision.charAt(i);
                    if (majorVersionScan) {
                        if (Character.isDigit(c)) {
                            versionNum = versionNum * 10 + c - '0';
                        } else if (c == '.') {
                            majorVersionScan = false;
                        } else {
                            break;
                        }
                    } else {
                        // The version is created only once the minor number is followed by
                        // whitespace or a dot; a revision that ends right after the digits, or has
                        // any other character there, leaves it null.
                        if (Character.isDigit(c)) {
                            subVersionNum = subVersionNum * 10 + c - '0';
                        } else if (Character.isWhitespace(c) || c == '.') {
                            // minor version terminated by whitespace or dot
                            existingVersion = new Version(versionNum, subVersionNum);
                            break;
                        } else {
                            // unknown char after minor version
                            break;
                        }
                    }
                    i++;
                }
            }

            if (existingVersion == null) {
                // A revision that is present but cannot be parsed throws; an absent revision
                // returns null instead.
                throw new UnsupportedOperationException(String.format("Unsupported firmware revision %s.", firmwareRevision.getValue()));
            }
        }
        return existingVersion;
    }

    private void showUpdate(final Version existingFirmwareVersion, final Firmware availableFirmware) {
        if (existingFirmwareVersion != null) {
            Log.d(TAG, String.format("Existing firmware: %s.", existingFirmwareVersion.toString()));
        }
        if (availableFirmware != null) {
            Log.d(TAG, String.format("Available firmware: %s.", availableFirmware.getVersion().toString()));
        }
        // A true result shows the dialog without notifying listeners yet; they hear about the
        // update when the user confirms.
        updateAvailable = canUpdate(existingFirmwareVersion, availableFirmware);
        Log.d(TAG, "Can update " + updateAvailable);
        // show the dialog or notify about the callback
        if (updateAvailable) {
            showConfirmationDialog();
        } else {
            notifyUpdateListeners(updateAvailable);
        }
    }

    private void notifyUpdateListeners(boolean updateAvailable) {
        // The primary listener is always notified before the added ones.
        if (updateAvailable) {
            checkUpdateListener.onUpdateAvailable();
            for (CheckFirmwareUpdates firmwareUpdatesListener : checkFirmwareUpdatesListeners) {
                firmwareUpdatesListener.onUpdateAvailable();
            }
        } else {
            checkUpdateListener.onFinish();
            for (CheckFirmwareUpdates firmwareUpdatesListener : checkFirmwareUpdatesListeners) {
                firmwareUpdatesListener.onFinish();
            }
        }
    }

    protected boolean canUpdate(final Version existingFirmwareVersion, final Firmware availableFirmware) {
        // A null on either side gives false; otherwise an update is possible only when compareTo
        // puts the existing version strictly below the available one, so an equal version does not
        // qualify.
        return existingFirmwareVersion != null && availableFirmware != null && availableFirmware.getVersion() != null &&
                existingFirmwareVersion.compareTo(availableFirmware.getVersion()) < 0;
    }

    public boolean getUpdateAvailableStatus() {
        Log.e(TAG, "Chcck update available status: " + updateAvailable);
        return updateAvailable;
    }

    private boolean hasAvailableFirmwareListener() {
        return availableFirmwareListener != null;
    }

    private void addAvailableFirmwareListener(AvailableFirmwareListener listener) {
        availableFirmwareListener = listener;
        // The field and the service registration are set together; removeAvailableFirmwareListener
        // undoes both.
        FirmwareService.getInstance().addAvailableFirmwareListener(availableFirmwareListener);
    }

    private void removeAvailableFirmwareListener() {
        if (availableFirmwareListener != null) {
            FirmwareService.getInstance().removeAvailableFirmwareListener(availableFirmwareListener);
            availableFirmwareListener = null;
        }
    }

    private boolean startUpdate() {
        boolean isUpdated = false;
        // Listeners are asked in order until one starts the update; the result is false when none
        // does or the list is empty.
        for (CheckFirmwareUpdates firmwareUpdatesListener : checkFirmwareUpdatesListeners) {
            if (firmwareUpdatesListener.startAutoUpdate()) {
                isUpdated = true;
                break;
            }
        }
        return isUpdated;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setUpdateForced(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    private void showConfirmationDialog() {
        // The dialog is built once per manager and setCancelable(false) keeps a back press from
        // closing it; later calls do nothing because the field is never cleared.
        if (confirmAutoUpdateDialog == null) {
            confirmAutoUpdateDialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.device_update_confirmation_dialog_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming sends onUpdateAvailable to all listeners, marks the
                            // update as forced, and closes the dialog only if some listener
                            // actually started the update.
                            notifyUpdateListeners(updateAvailable);
                            forceUpdate = true;
                            if (startUpdate()) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; no listener is told that the check
                            // finished.
                            dialog.dismiss();
                        }
                    })
                    .create();
            confirmAutoUpdateDialog.show();
        }
    }

    private AlertDialog confirmAutoUpdateDialog;

    public void addOnUpdateAvailableListener(CheckFirmwareUpdates listener) {
        checkFirmwareUpdatesListeners.add(listener);
    }

    public void removeOnUpdateAvailableListener(CheckFirmwareUpdates listener) {
        checkFirmwareUpdatesListeners.remove(listener);
    }

    public void stop() {
        removeAvailableFirmwareListener();
    }

    public void unregisterEvents() {
        stop();
        // Also drops every event registered for the device on the event listener, including the
        // value listeners from checkUpdates.
        eventListener.unregisterAllEvents(device);
    }

    public FirmwareType getFirmwareType() {
        return firmwareType;
    }
}
