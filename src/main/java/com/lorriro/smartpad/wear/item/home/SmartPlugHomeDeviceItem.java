/*
 * Home row for a plug, describing its on/off state and its temperature.
 */
package com.lorriro.smartpad.wear.item.home;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartPlugAdvertisementStatus;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.TemperatureUtils;

public class SmartPlugHomeDeviceItem extends HomeDeviceItem<SmartPlugAdvertisementStatus> {

    public SmartPlugHomeDeviceItem(Context context) {
        super(context);
    }

    public SmartPlugHomeDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartPlugHomeDeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onChangeStatus(SmartPlugAdvertisementStatus advertisementStatus) {
        // Placeholders are used only when neither temperature nor on/off was captured; either one
        // being present selects the real strings.
        boolean active = advertisementStatus.getTemperature().hasValue() || advertisementStatus.getOnOff().hasValue();
        String part1;
        String part2;
        if (!active) {
            part1 = getResources().getString(R.string.no_value);
            part2 = getResources().getString(R.string.no_value);
        } else {
            part1 = getResources().getString(advertisementStatus.getOnOff().getValue() ? R.string.on : R.string.off);
            part2 = TemperatureUtils.getTemperatureStringFromCelsius(advertisementStatus.getTemperature(), SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit());
        }
        // The flag passed here comes from the RSSI reading rather than from active above, so
        // colouring and the state's active flag follow whether a signal strength was captured.
        setDescriptionText(advertisementStatus.getRSSI().hasValue(), part1, part2);
    }
}
