/*
 * Shows a wheel of ten white color-temperature steps for a SmartLite bulb and sends the centred
 * step to the device with setCCT. On view creation it scrolls to the stored CCT, but only if a
 * settings value has been captured. Positions and CCT levels run in opposite directions, and both
 * mappings use MAX_TEMPERATURE. Choosing an item only returns to the menu.
 */
package com.lorriro.smartpad.wear.fragment.device.lite;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.wear.fragment.device.utils.SmartDeviceListControlFragment;
import com.lorriro.smartpad.wear.fragment.device.utils.SmartDeviceListOfTheSameElements;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLiteWhiteTemperatureControlFragment extends SmartDeviceListOfTheSameElements<SmartLite> {

    /**
     * Ten positions, 0 to 9, so MAX_TEMPERATURE is both the highest CCT level sent and the last
     * position index.
     */
    private static final int COLOR_TEMPERATURE_STATE_COUNT = 10;
    private static final int MAX_TEMPERATURE = COLOR_TEMPERATURE_STATE_COUNT - 1;

    public SmartLiteWhiteTemperatureControlFragment() {
    }

    public static SmartLiteWhiteTemperatureControlFragment newInstance(String deviceAddress) {
        if (deviceAddress == null) throw new IllegalArgumentException("address is missing.");

        SmartLiteWhiteTemperatureControlFragment newFragment = new SmartLiteWhiteTemperatureControlFragment();
        Bundle args = newFragment.createBundle(deviceAddress);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // This needs the list built by super.onCreateView. It is skipped if no settings are
        // captured.
        setBeginCTT();

        return view;
    }

    private void setBeginCTT() {
        ObservableValue.CapturedValue<Settings> capturedValue = getDevice().settings().captureValue();
        if (capturedValue.hasValue()) {
            // The top of the list is the highest CCT. For example, a stored CCT of 2 scrolls to
            // position 9 - 2 = 7.
            scrollToPostion(MAX_TEMPERATURE - capturedValue.getValue().getCct());
        }
    }

    @Override
    public void onItemChoice(int center, int current) {
        // The value was already sent while scrolling, so a choice only returns to the menu. It is
        // ignored if the parent lacks the listener.
        if (getParentFragment() instanceof SmartDeviceListControlFragment.OnBackToMainMenuListener) {
            SmartDeviceListControlFragment.OnBackToMainMenuListener listener = (SmartDeviceListControlFragment.OnBackToMainMenuListener) getParentFragment();
            listener.goBackToMenu();
        }
    }

    @Override
    public void onCentralPositionChanged(int position) {
        super.onCentralPositionChanged(position);
        // This is the inverse of setBeginCTT. Position 0 sends 9, and position 4 sends 5.
        getDevice().setCCT(MAX_TEMPERATURE - position);
    }

    @Override
    protected int getImageRes() {
        return R.mipmap.ico_menu_bulb_color_temp;
    }

    @Override
    public int getElementCount() {
        return COLOR_TEMPERATURE_STATE_COUNT;
    }
}
