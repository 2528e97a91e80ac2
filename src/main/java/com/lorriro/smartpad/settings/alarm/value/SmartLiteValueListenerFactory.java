/*
 * Builds the listener that feeds a light device's on/off state into an alarm. Unlike the climate
 * listeners, the observed type, Settings, differs from the alarm's value type, so each captured
 * Settings is mapped through getValue before it reaches the alarm. Values arrive from two places,
 * the device's settings observable and its advertisement statuses, and both are funnelled through
 * checkValueChange. Registration and unregistration each touch both sources.
 */
package com.lorriro.smartpad.settings.alarm.value;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartLiteAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;

import pl.zalbeno.bluetoothle.ObservableValue;

import static com.lorriro.smartpad.settings.alarm.type.AlarmType.ON_OFF;

public class SmartLiteValueListenerFactory {

    public static IValueListener createListener(Alarm alarm, int type) {
        IValueListener valueListener;
        switch (type) {
            case ON_OFF:
                // The type argument Boolean is the alarm's value type, while the callbacks receive
                // Settings; getValue bridges the two.
                valueListener = new SmartLiteIValueListener<Boolean>(alarm) {

                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Settings> value) {
                        checkValueChange(value);
                    }

                    @Override
                    public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                        ObservableValue.CapturedValue<Settings> value = ((SmartLiteAdvertisementStatus) deviceStatus).getSettings();
                        checkValueChange(value);
                    }

                    @Override
                    protected Boolean getValue(Settings value) {
                        // Only the on flag is taken from the whole Settings object, so changes to
                        // other settings fields still reach the alarm as the same Boolean.
                        return value.getIsOn();
                    }

                    @Override
                    public void registerListener(SmartPadAlarmManager alarmManager) {
                        alarmManager.getEventsHelper()
                                .registerOnValueChangedListener(this, alarm.getDevice().settings(), this);

                        alarmManager.getAdvertisementEventListener()
                                .registerAdvertisementEventListener(alarm.getDevice(), this);
                    }
                };
                break;
            default:
                // Only ON_OFF is accepted; HUMANITY or TEMPERATURE land here.
                throw new RuntimeException("SmartLite not support this type of alarm." +
                        "Alarm type " + type);
        }
        return valueListener;
    }

    static abstract class SmartLiteIValueListener<T> extends IValueListener<SmartLite, T>
            implements ObservableValue.OnValueChangedListener<Settings>, IAdvertisementEventListener {

        public SmartLiteIValueListener(Alarm<SmartLite, T> alarm) {
            super(alarm);
        }

        protected void checkValueChange(ObservableValue.CapturedValue<Settings> value) {
            // The conversion runs only when a value is present, so getValue is never handed an
            // empty capture.
            if (value.hasValue()) {
                valueHadBeenChanged(getValue(value.getValue()));
            }
        }

        /**
         * Maps the device's full Settings to the single value the alarm compares.
         */
        protected abstract T getValue(Settings value);

        protected void valueHadBeenChanged(T value) {
            alarm.valueHadBeenChanged(value);
        }

        @Override
        public void unRegisterListener(SmartPadAlarmManager alarmManager) {
            super.unRegisterListener(alarmManager);
            // Needed alongside the base cleanup, which does not cover advertisement subscriptions.
            alarmManager.getAdvertisementEventListener()
                    .unRegisterAdvertisementEventListener(this);
        }
    }
}
