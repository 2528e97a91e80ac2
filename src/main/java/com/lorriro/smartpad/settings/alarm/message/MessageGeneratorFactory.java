/*
 * Builds message generators that turn a reading into alert text. Float generators fill a fixed
 * template with a stored limit and the actual value; loadMessage chooses the template from an int
 * stored in SharedPreferences under the given name and reads the limit from that name plus a
 * suffix. On/off generators return one fixed sentence chosen when they are created.
 */
package com.lorriro.smartpad.settings.alarm.message;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lorriro.smartpad.settings.alarm.builder.Alarm;

public class MessageGeneratorFactory {

    /**
     * Persisted type codes read by loadMessage; changing them would reinterpret saved preferences.
     */
    private static final int TEMPERATURE_TO_LOW =0;
    private static final int TEMPERATURE_TO_HIGH = 1;
    private static final int HUMIDITY_TO_LOW = 2;
    private static final int HUMIDITY_TO_HIGH = 3;
    /**
     * Both temperature types share one limit key and both humidity types share the other, e.g.
     * name alarm1 reads alarm1_temperature.
     */
    private static final String SUFFIX_TEMPERATURE = "_temperature";
    private static final String SUFFIX_HUMIDITY = "_humidity";

    public static IMessageGenerator<Float> createTemperatureToLow(final float limitValue){
        String text = "Temperature is lower than %.2f please check it. Actual temperature %.2f";
        return createFloatMessage(text, limitValue);
    }

    public static IMessageGenerator<Float> createTemperatureToHigh(final float limitValue){
        String text = "Temperature is higher than %.2f please check it. Actual temperature %.2f";
        return createFloatMessage(text, limitValue);
    }

    public static IMessageGenerator<Float> createHumidityToHigh(final float limitValue){
        String text = "Humidity is higher than %.2f please check it. Actual humidity %.2f";
        return createFloatMessage(text, limitValue);
    }

    public static IMessageGenerator<Float> createHumidityToLow(final float limitValue){
        String text = "Humidity is lower than %.2f please check it. Actual humidity %.2f";
        return createFloatMessage(text, limitValue);
    }

    /**
     * The limit fills the first %.2f and the actual value the second, rounded to two decimals in
     * the default locale, e.g. limit 18.5 and value 17.236 give "lower than 18.50 ... Actual
     * temperature 17.24".
     */
    private static IMessageGenerator<Float> createFloatMessage(final String text, final float limitValue) {
        return new IMessageGenerator<Float>() {
            @Override
            public AlertMessage createMessage(Alarm alarm, Float value) {
                AlertMessage alertMessage = new AlertMessage();
                alertMessage.setMessageText(String.format(text, limitValue, value));
                return alertMessage;
            }
        };
    }

    public static IMessageGenerator loadMessage(SharedPreferences sharedPreferences, String name){
        IMessageGenerator iMessageGenerator;
        // A missing type reads as -1 and throws below; a missing limit reads as 0, so the message
        // then shows 0.00.
        int messageType = sharedPreferences.getInt(name, -1);
        float limitValue;
        switch (messageType){
            case TEMPERATURE_TO_LOW:
                limitValue = sharedPreferences.getFloat(name + SUFFIX_TEMPERATURE, 0f);
                iMessageGenerator = createTemperatureToLow(limitValue);
                break;
            case TEMPERATURE_TO_HIGH:
                limitValue = sharedPreferences.getFloat(name + SUFFIX_TEMPERATURE, 0f);
                iMessageGenerator = createTemperatureToHigh(limitValue);
                break;
            case HUMIDITY_TO_LOW:
                limitValue = sharedPreferences.getFloat(name + SUFFIX_HUMIDITY, 0f);
                iMessageGenerator = createHumidityToLow(limitValue);
                break;
            case HUMIDITY_TO_HIGH:
                limitValue = sharedPreferences.getFloat(name + SUFFIX_HUMIDITY, 0f);
                iMessageGenerator = createHumidityToHigh(limitValue);
                break;
            default:
                throw new RuntimeException("Not supported message type.Type " + messageType);

        }
        return iMessageGenerator;
    }

    public static IMessageGenerator<Boolean> createOnOffMessage(boolean isOn) {
        IMessageGenerator<Boolean> boolMessage;
        if(isOn){
            boolMessage = createBooleanMessage("Light have been turn on");
        }
        else{
            boolMessage = createBooleanMessage("Light have been turn off");
        }
        return boolMessage;
    }

    /**
     * The text is fixed when the generator is made, so every value yields the same message; the
     * text goes through String.format with no arguments, so a percent sign in it is read as a
     * format specifier.
     */
    @NonNull
    private static IMessageGenerator<Boolean> createBooleanMessage(String text) {
        return new IMessageGenerator<Boolean>() {
            @Override
            public AlertMessage createMessage(Alarm alarm, Boolean value) {
                AlertMessage alertMessage = new AlertMessage();
                alertMessage.setMessageText(String.format(text));
                return alertMessage;
            }
        };
    }
}
