/*
 * Base for plug devices that adds the relay and mode characteristic values and turns
 * authentication failures into pairing prompts. A read error with an authentication-type status
 * sets a flag. If the connection later reaches state 0 with that flag set, and the drop was not
 * requested through disconnect(), the pairing listener is told that pairing is required. connect()
 * and disconnect() record whether the link was dropped on request.
 */
package com.lorriro.smartpad.devices.smartplug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.lorriro.smartpad.devices.smartbaseplug.SmartPairingDevice;

import java.util.UUID;

import pl.zalbeno.bluetoothle.CharacteristicBooleanValue;
import pl.zalbeno.bluetoothle.CharacteristicByteValue;

public abstract class SmartBasePlug extends SmartPairingDevice {
    protected SmartBasePlug(final Context context, final BluetoothAdapter bluetoothAdapter, final String address) {
        super(context, bluetoothAdapter, address);
    }

    @Override
    protected void resetDeviceData() {
        // Base data is cleared first, then this class's two values.
        super.resetDeviceData();

        mRelayActive.resetValue();
        mCurrnecy.resetValue();
    }

    public CharacteristicBooleanValue relayActive() {
        return mRelayActive;
    }

    public CharacteristicByteValue mode() {
        // Returns the mode value, held in the field mCurrnecy.
        return mCurrnecy;
    }

    @Override
    protected void onStateChanged() {
        // Connection states: 0 - disconnected, 1 and 4 clear a pending authentication error.
        switch (getState()) {
            case 0:
                // The flag is cleared before notifying, so a single error triggers at most one
                // prompt.
                if (mWasAuthenticationError) {
                    mWasAuthenticationError = false;

                    if (!mExplicitDisconnect) {
                        mPairingRequestedListener.onPairingRequired();
                    }
                }
                break;
            case 1:
            case 4:
                mWasAuthenticationError = false;
                break;
        }

        // Handled before the base class, so the flag changes are done before the base reacts to
        // the new state.
        super.onStateChanged();
    }

    @Override
    public void connect() {
        // Cleared here so that a drop after this connect counts as unrequested and may prompt for
        // pairing.
        mExplicitDisconnect = false;

        super.connect();
    }

    @Override
    public void disconnect() {
        mExplicitDisconnect = true;

        super.disconnect();
    }

    @Override
    protected boolean requiresCharacteristicRefresh() {
        return true;
    }

    @Override
    protected void onCharacteristicReadError(final BluetoothGattCharacteristic characteristic, final int status) {
        // Statuses 133 and 137 are handled the same as insufficient authentication; any other
        // status is ignored here.
        if ((status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) || (status == 0x85/*133*/) || (status == 0x89/*137*/)) {
            mWasAuthenticationError = true;

            // During a pairing check the listener is told at once that the check failed.
            if (getState() == STATE_CHECKING_PAIRING) {
                mPairingRequestedListener.onCheckingParingEnd(false);
            }
        }
    }

    private boolean mWasAuthenticationError = false;
    private boolean mExplicitDisconnect = false;
    private final CharacteristicBooleanValue mRelayActive = new CharacteristicBooleanValue("relayActive", this, CHARACTERISTIC_RELAY_ACTIVE);
    private final CharacteristicByteValue mCurrnecy = new CharacteristicByteValue("mode", this, CHARACTERISTIC_PROFILE_MODE);

    public static final byte MODE_MANUAL = 0x00;
    public static final byte MODE_MOTION = 0x01;
    public static final byte MODE_TIME = 0x02;
    public static final byte MODE_TEMP = 0x03;

    public static final UUID CHARACTERISTIC_PROFILE_MODE = UUID.fromString("a8b3fe01-4834-4051-89d0-3de95cddd318");
    public static final UUID CHARACTERISTIC_RELAY_ACTIVE = UUID.fromString("a8b3ff04-4834-4051-89d0-3de95cddd318");
}
