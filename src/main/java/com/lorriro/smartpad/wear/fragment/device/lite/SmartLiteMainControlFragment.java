/*
 * Builds the top-level SmartLite menu and forwards a chosen entry to the parent fragment, which
 * opens the matching sub-screen. The menu always has power, color and brightness entries. A
 * white-temperature entry is added only when the device reports CCT support. Each item carries one
 * of the CONTROL_ ids, and onItemChoice switches on these ids to call the matching
 * OnSmartLiteControlListener method.
 */
package com.lorriro.smartpad.wear.fragment.device.lite;

import android.os.Bundle;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.wear.adapter.FullColoImageSmartPadWearAdapter;
import com.lorriro.smartpad.wear.adapter.SmartPadWearAdapter;
import com.lorriro.smartpad.wear.fragment.device.utils.SmartDeviceListControlFragment;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public class SmartLiteMainControlFragment extends SmartDeviceListControlFragment<SmartLite> {

    /**
     * These ids are passed as each item's third argument and are the values matched in
     * onItemChoice.
     */
    private static final int CONTROL_POWER = 0;
    private static final int CONTROL_COLOR = 1;
    private static final int CONTROL_BRIGHTNESS = 2;
    private static final int CONTROL_WHITE_TEMPERATURE = 3;

    public SmartLiteMainControlFragment() {
    }

    public static SmartLiteMainControlFragment newInstance(String deviceAddress) {
        if (deviceAddress == null) throw new IllegalArgumentException("address is missing.");

        SmartLiteMainControlFragment newFragment = new SmartLiteMainControlFragment();
        Bundle args = newFragment.createBundle(deviceAddress);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected SmartPadWearAdapter createAdapter() {
        // Three entries are always present. The array gets a fourth slot only when CCT is
        // supported, so its size must match the number of slots filled below.
        int elementCount = 3;
        boolean isCCTSupported = getDevice().checkIfCCTSupported();

        if(isCCTSupported)
            elementCount++;

        // The index is advanced before each later entry, so slots fill 0, 1, 2 and, with CCT, 3.
        int currentElementNumber = 0;
        SimpleSmartPadItemDescription[] toolsFunctions = new SimpleSmartPadItemDescription[elementCount];
        toolsFunctions[currentElementNumber] = new SimpleSmartPadItemDescription(
                R.mipmap.ico_menu_bulb_power,
                getString(R.string.smart_lite_main_control_power),
                CONTROL_POWER
        );

        currentElementNumber++;
        toolsFunctions[currentElementNumber] = new SimpleSmartPadItemDescription(
                R.mipmap.ico_menu_bulb_colorpicker,
                getString(R.string.color),
                CONTROL_COLOR
        );

        currentElementNumber++;
        toolsFunctions[currentElementNumber] = new SimpleSmartPadItemDescription(
                R.mipmap.ico_menu_bulb_brightness,
                getString(R.string.smart_lite_color_brightness),
                CONTROL_BRIGHTNESS
        );

        if (isCCTSupported) {
            currentElementNumber++;
            toolsFunctions[currentElementNumber] = new SimpleSmartPadItemDescription(
                    R.mipmap.ico_menu_bulb_white,
                    getString(R.string.smart_lite_color_mode_white_color_temp),
                    CONTROL_WHITE_TEMPERATURE
            );
        }

        return new FullColoImageSmartPadWearAdapter(getActivity(), this, toolsFunctions);
    }

    @Override
    public void onItemChoice(int center, int current) {
        // If the parent does not implement the listener, the choice is silently ignored.
        if (getParentFragment() instanceof OnSmartLiteControlListener) {
            OnSmartLiteControlListener listener = (OnSmartLiteControlListener) getParentFragment();

            // current is compared with the CONTROL_ ids. Any other value matches no case and does
            // nothing.
            switch (current) {
                case CONTROL_POWER:
                    listener.onShowPowerScreen();
                    break;
                case CONTROL_COLOR:
                    listener.onShowColorPicker();
                    break;
                case CONTROL_BRIGHTNESS:
                    listener.onShowBrightness();
                    break;
                case CONTROL_WHITE_TEMPERATURE:
                    listener.onShowWhiteTemperature();
                    break;
            }
        }
    }

    /**
     * The hosting fragment implements this to open sub-screens. Each method corresponds to one
     * CONTROL_ id.
     */
    public interface OnSmartLiteControlListener {
        void onShowPowerScreen();

        void onShowColorPicker();

        void onShowBrightness();

        void onShowWhiteTemperature();
    }
}
