// Stand-in for the phone's Bluetooth stack: a GATT client (android.bluetooth.BluetoothGatt) as a phone has it.
// The hidden refresh() (called by reflection) clears the stack's cache of the device's services, so the next discovery
// sees what the device offers now (SmartClim after its reboot into its image mode); on a phone it answers true.
// Robolectric's BluetoothGatt has no Bluetooth service behind it and answers false. The start programs (and tests that
// drive the app through Host) run with this shadow; the simulated devices always offer their services afresh.
package host.ble;

import android.bluetooth.BluetoothGatt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class HostShadowBluetoothGatt extends ShadowBluetoothGatt {

    @Implementation
    protected boolean refresh() {
        return true;
    }
}
