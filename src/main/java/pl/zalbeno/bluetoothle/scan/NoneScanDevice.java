package pl.zalbeno.bluetoothle.scan;

/**
 * The scan used until a real one is set: starting and stopping do nothing.
 */
public class NoneScanDevice implements DeviceScan {
    @Override
    public void startScanning() {
    }

    @Override
    public void stopScanning() {
    }
}
