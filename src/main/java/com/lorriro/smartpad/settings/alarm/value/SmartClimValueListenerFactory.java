/*
 * Builds the listener that keeps a climate device's humidity or temperature alarm supplied with
 * fresh readings. Each listener takes values from two sources: direct value-change callbacks on
 * the device's observable, and advertisement statuses broadcast by the same device. Both paths go
 * through checkValueChange, so a captured value is forwarded to the alarm only when it actually
 * holds a reading. registerListener subscribes to both sources and unRegisterListener removes
 * both, so the two calls must be paired on the same SmartPadAlarmManager.
 */
package com.lorriro.smartpad.settings.alarm.value;

import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.bluetoothstatus.SmartClimAdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;

import pl.zalbeno.bluetoothle.ObservableValue;

import static com.lorriro.smartpad.settings.alarm.type.AlarmType.HUMANITY;
import static com.lorriro.smartpad.settings.alarm.type.AlarmType.TEMPERATURE;

public class SmartClimValueListenerFactory {

    /**
     * Picks the value type by alarm code. For example, TEMPERATURE (1) yields a Float listener on
     * the device's temperature observable, and HUMANITY (0) a Byte listener on humidity. The alarm
     * is passed raw, so its value type is not checked against the code.
     */
    public static IValueListener createListener(Alarm alarm, int type) {
        IValueListener valueListener;
        switch (type) {
            case HUMANITY:
                valueListener = new SmartClimValueListener<Byte>(alarm) {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Byte> value) {
                        checkValueChange(value);
                    }

                    @Override
                    public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                        // The cast throws ClassCastException if an advertisement status of another
                        // kind is delivered to this listener.
                        ObservableValue.CapturedValue<Byte> value = ((SmartClimAdvertisementStatus) deviceStatus).getHumidity();
                        checkValueChange(value);
                    }

                    @Override
                    public void registerListener(SmartPadAlarmManager alarmManager) {
                        // The same listener object is passed both as the first argument, which is
                        // the object later handed to unregisterAllEvents, and as the callback
                        // itself.
                        alarmManager.getEventsHelper()
                                .registerOnValueChangedListener(this, alarm.getDevice().humidity(), this);

                        alarmManager.getAdvertisementEventListener()
                                .registerAdvertisementEventListener(alarm.getDevice(), this);
                    }
                };
                break;
            case TEMPERATURE:
                valueListener = new SmartClimValueListener<Float>(alarm) {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Float> value) {
                        checkValueChange(value);
                    }

                    @Override
                    public void onAdvertisementChanged(AdvertisementStatus deviceStatus) {
                        ObservableValue.CapturedValue<Float> value = ((SmartClimAdvertisementStatus) deviceStatus).getTemperature();
                        checkValueChange(value);
                    }

                    @Override
                    public void registerListener(SmartPadAlarmManager alarmManager) {
                        alarmManager.getEventsHelper()
                                .registerOnValueChangedListener(this, alarm.getDevice().temperature(), this);

                        alarmManager.getAdvertisementEventListener()
                                .registerAdvertisementEventListener(alarm.getDevice(), this);
                    }
                };
                break;
            default:
                // ON_OFF (2) and any other code are rejected here, with the code in the message.
                throw new RuntimeException("SmartClim not support this type of alarm." +
                        "Alarm type " + type);
        }
        return valueListener;
    }

    /**
     * Shared plumbing for both climate listeners, which act as observable-value and advertisement
     * callbacks at once.
     */
    static abstract class SmartClimValueListener<T> extends IValueListener<SmartClim, T>
            implements ObservableValue.OnValueChangedListener<T>, IAdvertisementEventListener {

        public SmartClimValueListener(Alarm<SmartClim, T> alarm) {
            super(alarm);
        }

        protected void checkValueChange(ObservableValue.CapturedValue<T> value) {
            // An empty captured value is ignored, so the alarm never receives a missing reading.
            if (value.hasValue()) {
                valueHadBeenChanged(value.getValue());
            }
        }

        protected void valueHadBeenChanged(T value) {
            alarm.valueHadBeenChanged(value);
        }

        @Override
        public void unRegisterListener(SmartPadAlarmManager alarmManager) {
            super.unRegisterListener(alarmManager);
            // The base class clears only events-helper registrations, so the advertisement
            // subscription must be removed separately here.
            alarmManager.getAdvertisementEventListener()
                    .unRegisterAdvertisementEventListener(this);

        }
    }
}
