/*
 * Home row for a climate sensor whose description shows temperature and humidity, rebuilt by
 * onChangeStatus each time HomeDeviceItem receives a new status.
 */
package com.lorriro.smartpad.wear.item.home;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartClimAdvertisementStatus;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.utils.HumidityUtils;
import com.lorriro.smartpad.utils.TemperatureUtils;

public class SmartClimHomeDeviceItem extends HomeDeviceItem<SmartClimAdvertisementStatus> {

    public SmartClimHomeDeviceItem(Context context) {
        super(context);
    }

    public SmartClimHomeDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartClimHomeDeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onChangeStatus(SmartClimAdvertisementStatus advertisementStatus) {
        // The row counts as active, and its text is coloured, when either reading holds a value;
        // both strings are built from the captured values whether or not they hold one.
        boolean active = advertisementStatus.getTemperature().hasValue() || advertisementStatus.getHumidity().hasValue();
        // The temperature unit comes from the current app settings and is read again on every
        // status change.
        String temp = TemperatureUtils.getTemperatureStringFromCelsius(advertisementStatus.getTemperature(), SmartSettingsProvider.getSmartPadSettings().getTemperatureUnit());
        String hum = HumidityUtils.getHumidityString(advertisementStatus.getHumidity());
        setDescriptionText(active, temp, hum);
    }
}
