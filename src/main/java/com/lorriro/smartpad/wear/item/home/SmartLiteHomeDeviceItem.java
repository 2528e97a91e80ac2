/*
 * Home row for a light, describing its on/off state and its white or colour mode from the
 * advertised settings.
 */
package com.lorriro.smartpad.wear.item.home;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteAdvertisementStatus;
import com.lorriro.smartpad.devices.smartlite.Settings;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartLiteHomeDeviceItem extends HomeDeviceItem<SmartLiteAdvertisementStatus> {

    public SmartLiteHomeDeviceItem(Context context) {
        super(context);
    }

    public SmartLiteHomeDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartLiteHomeDeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onChangeStatus(SmartLiteAdvertisementStatus advertisementStatus) {
        ObservableValue.CapturedValue<Settings> settings = advertisementStatus.getSettings();
        // Without captured settings both parts fall back to the no_value string and the text stays
        // uncoloured; this flag also drives the inherited state's active flag.
        boolean active = settings.hasValue();
        String part1;
        String part2;
        if (!active) {
            part1 = getResources().getString(R.string.no_value);
            part2 = getResources().getString(R.string.no_value);
        } else {
            // Example: a light that is on and in white mode shows the on string followed by the
            // mono string.
            part1 = getResources().getString(settings.getValue().getIsOn() ? R.string.on : R.string.off);
            part2 = getResources().getString(settings.getValue().getIsWhiteMode() ? R.string.mono : R.string.color);
        }
        setDescriptionText(active, part1, part2);
    }
}
