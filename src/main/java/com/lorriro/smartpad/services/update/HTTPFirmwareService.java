/*
 * Downloads the firmware for one device type over HTTP in a background AsyncTask. Registering the
 * first listener starts the task. The task asks that listener for its FirmwareType and fetches a
 * text listing from the server. It takes the file name from the line that FIRMWARE_TYPE_LINES
 * assigns to that type, derives the version from that name and downloads the file. On completion
 * the result replaces the cached map and each entry is handed to the listener, and mSyncRoot
 * guards the listener, the task and the cache.
 */
package com.lorriro.smartpad.services.update;

import android.os.AsyncTask;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.library.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.Version;

public class HTTPFirmwareService implements IFirmwareService {

    private static final String TAG = Debug.getClassTag(HTTPFirmwareService.class);

    /**
     * Server root read from an app string resource; the listing name and each firmware file name
     * are appended directly, with no separator added.
     */
    private static final String PAGE_ROOT = Application.getInstance().getString(R.string.address_firmware_server);
    private static final String FIRMWARE_FILE = PAGE_ROOT + "Firmware.txt";
    /**
     * Marker in a firmware file name after which the numeric version digits start; see
     * getFirmwareVersion.
     */
    private static final String FIRMWARE_WERSION = "_FW";

    /**
     * Maps a zero-based line index of the listing file to the firmware type whose file name is on
     * that line; the static block fills indexes 0 to 24, one type each.
     */
    private static final Map<Integer, FirmwareType> FIRMWARE_TYPE_LINES =
            new HashMap<Integer, FirmwareType>();

    /**
     * Lock for mListener, mTask and mFirmwares, which are touched from the UI thread and the task.
     */
    private final Object mSyncRoot = new Object();

    private final Map<FirmwareType, Firmware> mFirmwares = new HashMap<FirmwareType, Firmware>();

    /**
     * Only one listener is held at a time; the task reads its type and delivers results to it.
     */
    private AvailableFirmwareListener mListener;
    /**
     * Running download task, or null when idle; cleared when results arrive or the listener is
     * removed, so a later registration can start a new one.
     */
    private DownloadFirmwareTask mTask = null;

    static {
        FIRMWARE_TYPE_LINES.put(0, FirmwareType.SMART_PLUG_NONE_SUPPORT);
        FIRMWARE_TYPE_LINES.put(1, FirmwareType.SMART_PLUG_REMOTE_NONE_SUPPORT);
        FIRMWARE_TYPE_LINES.put(2, FirmwareType.SMART_LITE_A);
        FIRMWARE_TYPE_LINES.put(3, FirmwareType.SMART_LITE_B);
        FIRMWARE_TYPE_LINES.put(4, FirmwareType.SMART_CLIM);
        FIRMWARE_TYPE_LINES.put(5, FirmwareType.SMART_LITE_014_A);
        FIRMWARE_TYPE_LINES.put(6, FirmwareType.SMART_LITE_014_B);
        FIRMWARE_TYPE_LINES.put(7, FirmwareType.SMART_LITE_LCSC_A);
        FIRMWARE_TYPE_LINES.put(8, FirmwareType.SMART_LITE_LCSC_B);
        FIRMWARE_TYPE_LINES.put(9, FirmwareType.SMART_LITE_134_A);
        FIRMWARE_TYPE_LINES.put(10, FirmwareType.SMART_LITE_134_B);
        FIRMWARE_TYPE_LINES.put(11, FirmwareType.SMART_PLUG);
        FIRMWARE_TYPE_LINES.put(12, FirmwareType.SMART_MOTION_A);
        FIRMWARE_TYPE_LINES.put(13, FirmwareType.SMART_MOTION_B);
        FIRMWARE_TYPE_LINES.put(14, FirmwareType.SMART_DOOR_A);
        FIRMWARE_TYPE_LINES.put(15, FirmwareType.SMART_DOOR_B);
        FIRMWARE_TYPE_LINES.put(16, FirmwareType.SMART_LITE_BLR07_A);
        FIRMWARE_TYPE_LINES.put(17, FirmwareType.SMART_LITE_BLR07_B);
        FIRMWARE_TYPE_LINES.put(18, FirmwareType.SMART_LITE_BLR09_A);
        FIRMWARE_TYPE_LINES.put(19, FirmwareType.SMART_LITE_BLR09_B);
        FIRMWARE_TYPE_LINES.put(20, FirmwareType.SMART_LITE_BLR11_A);
        FIRMWARE_TYPE_LINES.put(21, FirmwareType.SMART_LITE_BLR11_B);
        FIRMWARE_TYPE_LINES.put(22, FirmwareType.SMART_WAT_A);
        FIRMWARE_TYPE_LINES.put(23, FirmwareType.SMART_WAT_B);
        FIRMWARE_TYPE_LINES.put(24, FirmwareType.SMART_LITE_06_2A);
    }

    @Override
    public Firmware getFirmwareAvailable(FirmwareType firmwareType) {
        // Returns null when nothing has been downloaded for the type yet.
        synchronized (mSyncRoot) {
            return mFirmwares.get(firmwareType);
        }
    }

    @Override
    public void addAvailableFirmwareListener(AvailableFirmwareListener listener) {
        Log.d(TAG, "addAvailableFirmwareListener");

        if (listener == null) {
            throw new IllegalArgumentException("listener is missing.");
        }

        synchronized (mSyncRoot) {
            // A second listener is ignored while one is registered, so only the first one triggers
            // a download.
            if (mListener == null) {
                mListener = listener;
                startListening();
            }
        }
    }

    @Override
    public void removeAvailableFirmwareListener(AvailableFirmwareListener listener) {
        Log.d(TAG, "removeAvailableFirmwareListener");

        if (listener == null) {
            throw new IllegalArgumentException("listener is missing.");
        }

        synchronized (mSyncRoot) {
            // Removal only takes effect for the registered instance; any other listener is
            // ignored.
            if (mListener == listener) {
                mListener = null;
                stopListening();
            }
        }
    }

    private void startListening() {
        Log.d(TAG, "startListening");

        // Prevents a second download from starting while one is still running.
        if (mTask == null) {
            mTask = new DownloadFirmwareTask();
            mTask.execute();
        }
    }

    private void stopListening() {
        Log.d(TAG, "stopListening");

        if (mTask != null) {
            // Without interruption an in-progress read finishes its current chunk; readBytes polls
            // isCancelled to stop early, and a cancelled AsyncTask skips onPostExecute, so no
            // results are delivered.
            boolean mayInterruptIfRunning = false;
            mTask.cancel(mayInterruptIfRunning);
            mTask = null;
        }
    }

    /**
     * Called from onPostExecute on the UI thread. Replaces the whole cache rather than merging,
     * and clears mTask so a later registration can download again. The listener is notified
     * outside the lock, once per entry, so an empty map produces no callbacks.
     */
    private void setFirmwares(Map<FirmwareType, Firmware> firmwares) {
        synchronized (mSyncRoot) {
            new HashMap<FirmwareType, Firmware>(mFirmwares);

            mFirmwares.clear();
            mFirmwares.putAll(firmwares);

            mTask = null;
        }

        for (Firmware firmware : firmwares.values()) {
            mListener.onAvailableFirmware(firmware);
        }
    }

    /**
     * Background job whose map holds at most one entry, for the listener's type; a failure before
     * the download step is logged and yields an empty map.
     */
    private class DownloadFirmwareTask
            extends AsyncTask<Void, Void, Map<FirmwareType, Firmware>> {

        @Override
        protected Map<FirmwareType, Firmware> doInBackground(Void... params) {
            Map<FirmwareType, Firmware> result = new HashMap<FirmwareType, Firmware>();

            try {
                // Read on the background thread from the listener registered when the task
                // started.
                FirmwareType firmwareType = mListener.getFirmwareType();
                String firmwaresInfo = readFirmwaresInfo();

                String[] lines = firmwaresInfo.split("\n");

                // determine the line to look for
                int line = -1;
                // Reverse lookup by scanning the entries; for example, SMART_CLIM maps to index 4,
                // so the fifth line of the listing is used.
                for (Map.Entry<Integer, FirmwareType> entry : FIRMWARE_TYPE_LINES.entrySet()) {
                    if (entry.getValue().equals(firmwareType)) {
                        line = entry.getKey();
                        break;
                    }
                }
                // An unmapped type ends in the catch below with an empty result, and so does a
                // listing shorter than the chosen index, through an index exception at the next
                // step.
                if (line == -1) {
                    throw new Exception();
                }

                String filename = lines[line];
                // readFirmware returns null on any failure, and that null is still stored under
                // the type and passed to the listener.
                Firmware firmware = readFirmware(firmwareType, filename);
                result.put(firmwareType, firmware);
            } catch (Exception ex) {
                Log.e(TAG, "An exception occurred when resolving location name." + ex.getMessage(), ex);
            }

            return result;
        }

        /**
         * Reads the whole listing as UTF-8 text in 4096-char chunks until read reports end of
         * stream; closing in finally also covers errors mid-read, and exceptions propagate to
         * doInBackground.
         */
        private String readFirmwaresInfo() throws Exception {
            URL url = new URL(FIRMWARE_FILE);
            URLConnection connection = url.openConnection();

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());

            try {
                InputStreamReader inputReader = new InputStreamReader(inputStream, "UTF-8");

                StringBuilder out = new StringBuilder();
                char[] buffer = new char[0x1000];
                for (int length = 0; (length = inputReader.read(buffer, 0, buffer.length)) > 0; ) {
                    out.append(buffer, 0, length);
                }

                return out.toString();
            } finally {
                inputStream.close();
            }
        }

        /**
         * The version is parsed before connecting, so a malformed file name skips the download.
         * Any exception, parse or network, is printed and yields null, and a cancelled read also
         * yields null through readBytes.
         */
        private Firmware readFirmware(FirmwareType firmwareType, String filename) {
            InputStream inputStream = null;
            Firmware firmware = null;

            try {
                Version version = getFirmwareVersion(firmwareType, filename);

                URL url = new URL(PAGE_ROOT + filename);
                URLConnection connection = url.openConnection();

                inputStream = new BufferedInputStream(connection.getInputStream());

                byte[] content = readBytes(inputStream);
                if (content != null) {
                    firmware = new Firmware(firmwareType, version, content);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                firmware = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return firmware;
        }

        /**
         * Collects the stream in 1024-byte chunks and returns null as soon as the task is
         * cancelled between chunks, which readFirmware treats as no firmware.
         */
        public byte[] readBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                byteBuffer.write(buffer, 0, len);
            }

            return byteBuffer.toByteArray();
        }

        /**
         * The digits between _FW and the last four characters form rawVersion, which is split per
         * type family. For example, "name_FW215.bin" gives 215: plug, motion, door and water types
         * get major 2 and minor 15, while lite and clim types get major 21 and minor 5.
         */
        private Version getFirmwareVersion(FirmwareType firmwareType, String filename) {
            int start = filename.indexOf(FIRMWARE_WERSION) + FIRMWARE_WERSION.length();
            // Integer.valueOf throws NumberFormatException if anything but digits lies in that
            // span, and readFirmware catches it.
            int rawVersion = Integer.valueOf(filename.substring(start, filename.length() - 4));

            int major;
            int minor;

            switch (firmwareType) {
                case SMART_PLUG_NONE_SUPPORT:
                case SMART_PLUG_REMOTE_NONE_SUPPORT:
                case SMART_PLUG:
                case SMART_MOTION_A:
                case SMART_MOTION_B:
                case SMART_DOOR_A:
                case SMART_DOOR_B:
                case SMART_WAT_A:
                case SMART_WAT_B:
                    major = rawVersion / 100;
                    minor = rawVersion % 100;
                    break;
                case SMART_LITE_A:
                case SMART_LITE_B:
                case SMART_CLIM:
                case SMART_LITE_BLR07_A:
                case SMART_LITE_BLR07_B:
                case SMART_LITE_BLR09_A:
                case SMART_LITE_BLR09_B:
                case SMART_LITE_BLR11_A:
                case SMART_LITE_BLR11_B:
                case SMART_LITE_014_A:
                case SMART_LITE_014_B:
                case SMART_LITE_LCSC_A:
                case SMART_LITE_LCSC_B:
                case SMART_LITE_134_A:
                case SMART_LITE_134_B:
                case SMART_LITE_06_2A:
                    major = rawVersion / 10;
                    minor = rawVersion % 10;
                    break;
                // Reached by any FirmwareType constant listed in neither group; readFirmware
                // catches the exception.
                default:
                    throw new UnsupportedOperationException(String.format("Unsupported firmware type %s.", firmwareType.toString()));
            }

            Version version = new Version(major, minor);

            Log.d(TAG, String.format("Firmware: type %s, filename %s, version %s.", firmwareType.toString(), filename, version.toString()));

            return version;
        }

        @Override
        protected void onPostExecute(Map<FirmwareType, Firmware> firmwaresAvailable) {
            try {
                if (firmwaresAvailable == null)
                    setFirmwares(new HashMap<FirmwareType, Firmware>());
                else
                    setFirmwares(firmwaresAvailable);
            } catch (Exception ex) {
                MessagePresenter.getInstance().showException(ex);
            }
        }

    }
}
