/*
 * Shows a wheel of ten brightness steps for a SmartLite bulb and sends each centred step to the
 * device while the user scrolls. When the view is created it scrolls to the bulb's brightness, but
 * only if a settings value has already been captured. Positions and brightness run in opposite
 * directions, and both mappings use MAX_BRIGTNESS. Choosing any item just asks the parent fragment
 * to return to the menu.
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
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartLiteBrightnessControlFragment extends SmartDeviceListOfTheSameElements<SmartLite>{
    private static final String TAG = Debug.getClassTag(SmartLiteBrightnessControlFragment.class);

    /**
     * Ten wheel positions, 0 to 9, so MAX_BRIGTNESS is both the highest brightness level and the
     * last position index.
     */
    private static final int BRIGHTNESS_STATE_COUNT = 10;
    private static final int MAX_BRIGTNESS = BRIGHTNESS_STATE_COUNT - 1;

    public SmartLiteBrightnessControlFragment(){
    }

    public static SmartLiteBrightnessControlFragment newInstance(String deviceAddress){
        if(deviceAddress == null) throw new IllegalArgumentException("address is missing.");

        SmartLiteBrightnessControlFragment newFragment = new SmartLiteBrightnessControlFragment();
        Bundle args = newFragment.createBundle(deviceAddress);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs after super.onCreateView so the list exists to scroll. It does nothing when no
        // settings value is captured yet.
        setBeginBrightness();
        return view;
    }

    private void setBeginBrightness(){

        ObservableValue.CapturedValue<Settings> capturedValue = getDevice().settings().captureValue();
        if(capturedValue.hasValue()){
            Log.i(TAG,"Brightness-scroll to postion" + capturedValue.getValue().getBrightness());
            // The list runs from brightest at the top to dimmest at the bottom. For example, a
            // stored brightness of 3 scrolls to position 9 - 3 = 6.
            scrollToPostion(MAX_BRIGTNESS -  capturedValue.getValue().getBrightness());
        }
    }

    @Override
    protected void onCentralPositionChanged(int position) {
        super.onCentralPositionChanged(position);
        Log.i(TAG,"Brightness-onCentralPositionChanged");
        // This is the inverse of the mapping in setBeginBrightness. Centring position 0 sends
        // brightness 9, and position 9 sends 0.
        getDevice().setBrightness(MAX_BRIGTNESS - position);
    }

    @Override
    protected int getImageRes() {
        return R.mipmap.ico_menu_bulb_brightness;
    }

    @Override
    public int getElementCount() {
        return BRIGHTNESS_STATE_COUNT;
    }

    @Override
    public void onItemChoice(int center, int current) {
        // The brightness was already sent while scrolling, so choosing an item only returns to the
        // menu. The choice is ignored if the parent does not implement the listener.
        if (getParentFragment() instanceof SmartDeviceListControlFragment.OnBackToMainMenuListener) {
            SmartDeviceListControlFragment.OnBackToMainMenuListener listener = (SmartDeviceListControlFragment.OnBackToMainMenuListener) getParentFragment();
            listener.goBackToMenu();
        }
    }
}
