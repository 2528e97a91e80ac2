package pl.zalbeno.bluetoothle.scan;

/**
 * A device scan that can be stopped and started again (stopped while GATT operations run).
 */
public interface DeviceScan {
    void startScanning();

    void stopScanning();
}
