/*
 * Hosts the SmartLite screens as child fragments: the main menu first, then power, color,
 * brightness or white temperature on request. It implements both listener interfaces, so the menu
 * calls it to open a sub-screen and each sub-screen calls it to go back. On creation it starts a
 * settings read if none is captured, because the sub-screens rely on a captured settings value.
 */
package com.lorriro.smartpad.wear.fragment.device.lite;

import android.os.Bundle;

import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.wear.fragment.device.SmartDeviceMainWearFragment;
import com.lorriro.smartpad.wear.fragment.device.utils.SmartDeviceListControlFragment;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLiteMainWearFragment extends SmartDeviceMainWearFragment<SmartLite> implements SmartLiteMainControlFragment.OnSmartLiteControlListener, SmartDeviceListControlFragment.OnBackToMainMenuListener {
    public static SmartLiteMainWearFragment newInstance(String address) {
        if (address == null) throw new IllegalArgumentException("address is missing.");

        SmartLiteMainWearFragment newFragment = new SmartLiteMainWearFragment();
        Bundle args = newFragment.createBundle(address);

        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the settings read early. The sub-screens read the captured value and skip their
        // initial positioning when it is absent.
        getSettings();

        // On a restore the child fragment manager recreates its children itself, so the main menu
        // is added only on first creation.
        if (savedInstanceState == null) {
            showChild(SmartLiteMainControlFragment.newInstance(getAddress()));
        }
    }

    private void getSettings() {
        SmartLite.SettingsType settings = getDevice().settings();

        ObservableValue.CapturedValue<Settings> capturedValue = settings.captureValue();

        if (!capturedValue.hasValue()) {
            settings.read();
        }
    }

    @Override
    public void onShowPowerScreen() {
        showChild(SmartLitePowerFragment.newInstance(getAddress()));
    }

    @Override
    public void onShowColorPicker() {
        showChild(SmartLiteColorFragment.newInstance(getAddress()));
    }

    @Override
    public void onShowBrightness() {
        showChild(SmartLiteBrightnessControlFragment.newInstance(getAddress()));
    }

    @Override
    public void onShowWhiteTemperature() {
        showChild(SmartLiteWhiteTemperatureControlFragment.newInstance(getAddress()));
    }

    @Override
    public void goBackToMenu() {
        // Pops the top entry of the child back stack. Sub-screens call this from onItemChoice.
        getChildFragmentManager().popBackStack();
    }
}
