/*
 * Offers a list of six fixed colors for a SmartLite bulb and sends the centred color to the device
 * as its red, green and blue channels. One list item is built per entry in COLORS, and the item's
 * position indexes back into that array. As soon as the view is created, the first color is pushed
 * to the bulb. Choosing an item only returns the parent to its menu.
 */
package com.lorriro.smartpad.wear.fragment.device.lite;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.wear.adapter.FullColorSmartPadWearAdapter;
import com.lorriro.smartpad.wear.adapter.SmartPadWearAdapter;
import com.lorriro.smartpad.wear.fragment.device.utils.SmartDeviceListControlFragment;
import com.lorriro.smartpad.wear.utils.SimpleSmartPadItemDescription;

public class SmartLiteColorFragment extends SmartDeviceListControlFragment<SmartLite> {

    /**
     * The order here is the order of the list items. onCentralPositionChanged uses the item
     * position as an index into this array.
     */
    static int[] COLORS = {
            Color.GREEN,
            Color.YELLOW,
            Color.RED,
            Color.MAGENTA,
            Color.CYAN,
            Color.BLUE
    };

    public SmartLiteColorFragment() {
    }

    public static SmartLiteColorFragment newInstance(String deviceAddress) {
        if (deviceAddress == null) throw new IllegalArgumentException("address is missing.");

        SmartLiteColorFragment newFragment = new SmartLiteColorFragment();
        Bundle args = newFragment.createBundle(deviceAddress);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected SmartPadWearAdapter createAdapter() {
        SimpleSmartPadItemDescription[] toolsFunctions = new SimpleSmartPadItemDescription[COLORS.length];

        for (int i = 0; i < toolsFunctions.length; i++) {
            // Each item carries its color value as the first argument, an empty label and its
            // index as the id.
            toolsFunctions[i] = new SimpleSmartPadItemDescription(
                    COLORS[i],
                    "",
                    i
            );
        }

        return new FullColorSmartPadWearAdapter(getActivity(), this, toolsFunctions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Sends position 0, which is green, to the device whenever the view is created, without
        // reading the bulb's current color.
        setBeginColor();
        return view;
    }

    private void setBeginColor(){
        onCentralPositionChanged(0);
    }

    @Override
    public void onCentralPositionChanged(int position) {
        super.onCentralPositionChanged(position);
        // position must lie in 0..5, or the array access throws.
        int color = COLORS[position];

        // Each channel is 0..255 and is narrowed to byte, so 255 becomes -1. For example,
        // Color.YELLOW sends red -1, green -1 and blue 0.
        getDevice().setColor((byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
    }

    @Override
    public void onItemChoice(int center, int current) {
        if (getParentFragment() instanceof SmartDeviceListControlFragment.OnBackToMainMenuListener) {
            SmartDeviceListControlFragment.OnBackToMainMenuListener listener = (SmartDeviceListControlFragment.OnBackToMainMenuListener) getParentFragment();
            listener.goBackToMenu();
        }
    }
}
