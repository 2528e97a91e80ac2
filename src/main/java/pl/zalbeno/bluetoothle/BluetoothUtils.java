/*
 * Turns Bluetooth GATT status codes and connection-state integers into readable names for log
 * messages; a value with no case comes back as its decimal text, so an unlisted status 16 gives
 * "16".
 */
package pl.zalbeno.bluetoothle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    /**
     * Each status name is matched by a low code and by the same code with bit 0x80 set, so 0x03
     * and 0x83 both give GATT_WRITE_NOT_PERMITTED. GATT_SUCCESS and GATT_FAILURE are matched
     * through the framework constants.
     */
    public static String decodeStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case 0x01:
            case 0x81:
                return "GATT_UNKNOWN";
            case 0x02:
            case 0x82:
                return "GATT_READ_NOT_PERMITTED";
            case 0x03:
            case 0x83:
                return "GATT_WRITE_NOT_PERMITTED";
            case 0x05:
            case 0x85:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 0x06:
            case 0x86:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 0x07:
            case 0x87:
                return "GATT_INVALID_OFFSET";
            case 0x0D:
            case 0x8D:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 0x0F:
            case 0x8F:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return Integer.toString(status);
        }
    }

    /**
     * Maps the four BluetoothProfile connection states; any other integer is returned as its
     * number.
     */
    public static String decodeConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return Integer.toString(state);
        }
    }

    // Connection states of the LE device wrapper, not BluetoothProfile states
    public static String decodeLeConnectionState(int state) {
        // The numbers do not follow the order of the names: 3 is DISCOVERING_SERVICES and 4 is
        // CONNECTED, the highest value matched here.
        switch (state) {
            case 4:
                return "CONNECTED";
            case 1:
                return "CONNECTING";
            case 0:
                return "DISCONNECTED";
            case 2:
                return "DISCONNECTING";
            case 3:
                return "DISCOVERING_SERVICES";
            default:
                return Integer.toString(state);
        }
    }
}
