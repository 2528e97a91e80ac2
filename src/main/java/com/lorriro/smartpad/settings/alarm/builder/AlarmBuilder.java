package com.lorriro.smartpad.settings.alarm.builder;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartclim.SmartClim;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.settings.alarm.coldown.ColdownFactory;
import com.lorriro.smartpad.settings.alarm.coldown.ICooldown;
import com.lorriro.smartpad.settings.alarm.equesion.BooleanEquation;
import com.lorriro.smartpad.settings.alarm.equesion.ByteEquesion;
import com.lorriro.smartpad.settings.alarm.equesion.Equation;
import com.lorriro.smartpad.settings.alarm.equesion.FloatEquesion;
import com.lorriro.smartpad.settings.alarm.message.IMessageGenerator;
import com.lorriro.smartpad.settings.alarm.message.MessageGeneratorFactory;
import com.lorriro.smartpad.settings.alarm.value.SmartClimValueListenerFactory;
import com.lorriro.smartpad.settings.alarm.value.SmartLiteValueListenerFactory;
import com.lorriro.smartpad.settings.alarm.value.SmartPlugValueListenerFactory;
import com.lorriro.smartpad.utils.DeviceFactory;

/**
 * Builder of Alarm
 * <p>
 * It handles equation set in particular provider
 */
public class AlarmBuilder {




    /**
     * Two numbering schemes share these values. TYPE_FLOAT, TYPE_BOOLEAN and TYPE_BYTE pick the
     * Equation class. TYPE_HUMANITY, TYPE_TEMPERATURE and TYPE_ON_OFF are the stored alarm_type
     * and go to the value listeners.
     */
    public static final int TYPE_FLOAT = 0;
    public static final int TYPE_BOOLEAN = 1;
    /**
     * The aliases give HUMANITY 0, TEMPERATURE 1 and ON_OFF 2. Saved alarm_type values depend on
     * these numbers. HUMANITY and TEMPERATURE must stay distinct, since they are separate case
     * labels in one switch.
     */
    public static final int TYPE_HUMANITY = TYPE_FLOAT;
    public static final int TYPE_TEMPERATURE = TYPE_BOOLEAN;
    private static final int TYPE_BYTE = 2;
    public static final int TYPE_ON_OFF = TYPE_BYTE;

    /**
     * Entry point of the chain device, params, equation, cooldown, messageGenerator, build. Every
     * step fills the same Alarm.
     */
    public static <T extends SmartDevice, E> NewAlarm newAlarm() {
        return new NewAlarm<>();
    }






    /**
     * Alarm builder which can specify device
     */
    public static class NewAlarm<T extends SmartDevice, E> {

        /**
         * Alarm for {@link SmartClim}
         *
         * @param device for which alarm will be set
         * @return {@link SmartClimAlarmTypesSetter}
         */
        public SmartClimAlarmTypesSetter device(SmartClim device) {
            return new SmartClimAlarmTypesSetter(device);
        }

        /**
         * Alarm for {@link SmartLite}
         *
         * @param device for which alarm will be set
         * @return {@link SmartLiteAlarmTypesSetter}
         */
        public SmartLiteAlarmTypesSetter device(SmartLite device) {
            return new SmartLiteAlarmTypesSetter(device);
        }

        /**
         * Alarm for {@link SmartPlug}
         *
         * @param device for which alarm will be set
         * @return {@link SmartPlugAlarmTypesSetter}
         */
        public SmartPlugAlarmTypesSetter device(SmartPlug device) {
            return new SmartPlugAlarmTypesSetter(device);
        }

        /**
         * Keys are built from the prefix: "Device_3_" reads "Device_3_device_address" and
         * "Device_3_device_type". The device-specific setter reads the rest.
         */
        protected Alarm loadDevice(SharedPreferences prefs, String deviceNumber, Context context) {
            String deviceAddress = prefs.getString(deviceNumber + "device_address", null);
            int deviceTypeIndex = prefs.getInt(deviceNumber + "device_type", -1);
            // null and -1 are the defaults for absent keys, so a missing entry throws instead of
            // building a partial alarm.
            if (deviceAddress == null || deviceTypeIndex == -1) {
                throw new RuntimeException("AlarmBuilder-Not correct device saved");
            }
            // The stored int is an enum ordinal. Reordering SmartDeviceType changes what saved
            // alarms mean, and an out-of-range index throws ArrayIndexOutOfBoundsException.
            SmartDeviceType type = SmartDeviceType.values()[deviceTypeIndex];

            SmartDevice smartDevice = DeviceFactory.createDevice(context, deviceAddress, type);
            SmartDeviceAlarmTypesSetter alarmTypesSetter;
            // Each case casts the created device to the class matching its type constant. Pairing
            // a constant with the wrong class throws ClassCastException.
            switch (type) {
                case SMART_LITE:
                    alarmTypesSetter = new SmartLiteAlarmTypesSetter((SmartLite) smartDevice);
                    break;
                case SMART_PLUG:
                    alarmTypesSetter = new SmartPlugAlarmTypesSetter((SmartPlug) smartDevice);
                    break;
                case SMART_CLIM:
                    alarmTypesSetter = new SmartClimAlarmTypesSetter((SmartClim) smartDevice);
                    break;
                default:
                    throw new RuntimeException("AlarmBuilder-Not supported type. Type " + type);
            }
            return alarmTypesSetter.loadType(prefs, deviceNumber);
        }

    }

    /**
     * Can load selected type of alarm
     *
     * @param <T> {@link SmartDevice} which is checked by alarm
     */
    public abstract static class SmartDeviceAlarmTypesSetter<T extends SmartDevice> {
        protected final T alarmDevice;

        /**
         * The parameter is stored directly under this key, e.g. "Device_3_param". It is read as a
         * boolean, int or float depending on the alarm.
         */
        protected String getParameterPrefix(String deviceNumber) {
            return deviceNumber + "param";
        }

        public SmartDeviceAlarmTypesSetter(T device) {
            this.alarmDevice = device;
        }

        /**
         * Load all information about device and creating proper type of alarm based on parameters
         *
         * @param prefs        where information about alarms are stored
         * @param deviceNumber number of device in table
         * @return {@link Alarm} if successfully loaded
         */
        protected Alarm loadType(SharedPreferences prefs, String deviceNumber) {
            // A missing alarm_type yields -1 and is rejected here. Any other value is interpreted
            // by the device-specific overload.
            int type = prefs.getInt(deviceNumber + "alarm_type", -1);
            if (type == -1) {
                throw new RuntimeException("AlarmBuilder-Not support alarm_type.Alarm type" + type);
            }

            return loadType(prefs, deviceNumber, type);
        }

        /**
         * Load only specified new type of alarm
         *
         * @param prefs        where information are stored
         * @param deviceNumber number of device in table
         * @param type         of alarm which will be load
         * @return built alarm
         */
        protected abstract Alarm loadType(SharedPreferences prefs, String deviceNumber, int type);
    }

    /**
     * Alarm type provider for {@link SmartLite}
     */
    public static class SmartLiteAlarmTypesSetter extends SmartDeviceAlarmTypesSetter<SmartLite> {
        public SmartLiteAlarmTypesSetter(SmartLite device) {
            super(device);
        }

        @Override
        protected Alarm loadType(SharedPreferences prefs, String deviceNumber, int type) {
            String prefix = getParameterPrefix(deviceNumber);

            Alarm alarm;
            switch (type) {
                case TYPE_ON_OFF:
                    // On/off alarms fix their equation to EQUAL, so no "equation" key is read. A
                    // missing param loads as false.
                    alarm = onOff(prefs.getBoolean(prefix, false))
                            .loadCooldown(prefs, deviceNumber);
                    break;
                default:
                    throw new RuntimeException("AlarmBuilder-Alarm type not supported.Type" + type);
            }
            return alarm;
        }

        /**
         * Creating alarm which checks SmartLites isOn
         *
         * @param on {@link EquationSetter#equation(int)}
         * @return {@link CooldownSetter} has next step to create alarm
         */
        public CooldownSetter<SmartLite, Boolean> onOff(boolean on) {
            Alarm<SmartLite, Boolean> alarm = new Alarm<>();
            alarm.setDevice(alarmDevice);
            alarm.setIValueListener(SmartLiteValueListenerFactory.createListener(alarm, TYPE_ON_OFF));
            // TYPE_TEMPERATURE equals TYPE_BOOLEAN (1), so this selects BooleanEquation. The
            // listener is chosen with TYPE_ON_OFF.
            return new ParamsSetter<>(TYPE_TEMPERATURE, alarm).params(on).equation(Equation.EQUAL);
        }
    }

    /**
     * Alarm type provider for {@link SmartPlug}
     */
    public static class SmartPlugAlarmTypesSetter extends SmartDeviceAlarmTypesSetter<SmartPlug> {
        public SmartPlugAlarmTypesSetter(SmartPlug device) {
            super(device);
        }

        @Override
        protected Alarm loadType(SharedPreferences prefs, String deviceNumber, int type) {
            String key = getParameterPrefix(deviceNumber);

            Alarm alarm;
            switch (type) {
                case TYPE_ON_OFF:
                    // Same stored layout as SmartLite: boolean param, fixed EQUAL equation, then
                    // cooldown and message.
                    alarm = onOff(prefs.getBoolean(key, false))
                            .loadCooldown(prefs, deviceNumber);
                    break;
                default:
                    throw new RuntimeException("AlarmBuilder-Alarm type not supported.Type" + type);
            }
            return alarm;
        }


        /**
         * Creating alarm which checks SmartPlugs isOn
         *
         * @param on {@link EquationSetter#equation(int)}
         * @return {@link CooldownSetter} has next step to create alarm
         */
        public CooldownSetter<SmartPlug, Boolean> onOff(boolean on) {
            Alarm<SmartPlug, Boolean> alarm = new Alarm<>();
            alarm.setDevice(alarmDevice);
            alarm.setIValueListener(SmartPlugValueListenerFactory.createListener(alarm, TYPE_ON_OFF));
            // As in SmartLite's onOff, the value 1 selects BooleanEquation.
            return new ParamsSetter<>(TYPE_TEMPERATURE, alarm).params(on).equation(Equation.EQUAL);
        }
    }

    /**
     * Alarm type provider for {@link SmartClim}
     */
    public static class SmartClimAlarmTypesSetter extends SmartDeviceAlarmTypesSetter<SmartClim> {
        public SmartClimAlarmTypesSetter(SmartClim device) {
            super(device);
        }

        @Override
        protected Alarm loadType(SharedPreferences prefs, String deviceNumber, int type) {
            String prefix = getParameterPrefix(deviceNumber);

            Alarm alarm;
            switch (type) {
                // These labels are alarm_type numbers (0 and 1). The Equation class is chosen
                // separately inside humidity and temperature.
                case TYPE_HUMANITY:
                    // Stored as an int but narrowed to byte, which keeps the low 8 bits. Only
                    // -128..127 comes back unchanged; a stored 200 would become -56.
                    int humidity = prefs.getInt(prefix, 0);

                    alarm = humidity((byte) humidity)
                            .loadEquation(prefs, deviceNumber);
                    break;
                case TYPE_TEMPERATURE:
                    // A missing temperature loads as 0.0. Unlike on/off, the equation is then read
                    // from storage.
                    float temperature = prefs.getFloat(prefix, 0);
                    alarm = temperature(temperature)
                            .loadEquation(prefs, deviceNumber);
                    break;
                default:
                    throw new RuntimeException("AlarmBuilder-Alarm type not supported.Type" + type);
            }
            return alarm;
        }

        /**
         * Creating alarm which checks {@link SmartClim}'s humidity
         *
         * @param humidity {@link EquationSetter#equation(int)}
         * @return {@link EquationSetter} has next step to create alarm
         */
        public EquationSetter<SmartClim, Byte> humidity(byte humidity) {
            Alarm<SmartClim, Byte> alarm = new Alarm<>();
            alarm.setDevice(alarmDevice);
            alarm.setIValueListener(SmartClimValueListenerFactory.createListener(alarm, TYPE_HUMANITY));
            // TYPE_BYTE selects ByteEquesion for the comparison, while the listener receives
            // TYPE_HUMANITY.
            return new ParamsSetter<>(TYPE_BYTE, alarm).params(humidity);
        }

        /**
         * Creating alarm which checks {@link SmartClim}'s temperature
         *
         * @param temperature {@link EquationSetter#equation(int)}
         * @return {@link EquationSetter} has next step to create alarm
         */
        public EquationSetter<SmartClim, Float> temperature(float temperature) {
            Alarm<SmartClim, Float> alarm = new Alarm<>();
            alarm.setDevice(alarmDevice);
            alarm.setIValueListener(SmartClimValueListenerFactory.createListener(alarm, TYPE_TEMPERATURE));
            // TYPE_FLOAT (0) selects FloatEquesion, while the listener receives TYPE_TEMPERATURE
            // (1).
            return new ParamsSetter<>(TYPE_FLOAT, alarm).params(temperature);
        }
    }

    /**
     * Providing equation with given type of params
     *
     * @param <E> device which should change
     * @param <T> type of value(based on this, it chooses its equation)
     */
    public static class ParamsSetter<E extends SmartDevice, T> {
        private final int mType;
        private final Alarm<E, T> alarm;

        public ParamsSetter(int type, Alarm<E, T> alarm) {
            this.mType = type;
            this.alarm = alarm;
        }

        /**
         * Value with which we should compare
         * <p>
         * Assumption:requiredValue EQUATION TypeOfDeviceOnWhichWeWatch
         * <p>
         * requiredValue {@link EquationSetter#equation(int)}
         *
         * @param param required value
         * @return {@link EquationSetter} should have the same E and T over all methods
         */
        public EquationSetter<E, T> params(T param) {
            // The same Alarm instance is mutated and handed to the next step, not copied.
            alarm.setParams(param);
            return new EquationSetter<>(mType, alarm);
        }
    }


    /**
     * Methods which  sets equation on value (temperature higher then 20)
     *
     * @param <E> device which should change
     * @param <T> type of value(based on this, it chooses its equation)
     */
    public static class EquationSetter<E extends SmartDevice, T> {
        private final int mType;
        private final Alarm<E, T> alarm;

        public EquationSetter(int type, Alarm<E, T> alarm) {
            this.mType = type;
            this.alarm = alarm;
        }

        /**
         * Set equation and next step is setting coldown
         *
         * @param equation {@link Equation#EQUAL}
         * @return {@link CooldownSetter}
         */
        public CooldownSetter<E, T> equation(int equation) {
            // Only mType picks the Equation class. The casts are unchecked, so if mType does not
            // match T, nothing fails here; the mismatch appears only when the equation evaluates a
            // value.
            switch (mType) {
                case AlarmBuilder.TYPE_FLOAT:
                    alarm.setEquation((Equation<T>) new FloatEquesion(equation));
                    break;
                case AlarmBuilder.TYPE_BOOLEAN:
                    alarm.setEquation((Equation<T>) new BooleanEquation(equation));
                    break;
                case AlarmBuilder.TYPE_BYTE:
                    alarm.setEquation((Equation<T>) new ByteEquesion(equation));
                    break;
                default:
                    throw new RuntimeException("Alarm type not supported.Alarm type" + mType);
            }
            return new CooldownSetter<>(alarm);
        }

        public Alarm loadEquation(SharedPreferences prefs, String deviceNumber) {
            // A missing key yields -1, which is passed to equation() as it is.
            int equation = prefs.getInt(deviceNumber + "equation", -1);
            return equation(equation).loadCooldown(prefs, deviceNumber);
        }
    }

    /**
     * Setter for coldown of alarm
     *
     * @param <E> type type of device for which it is checking value
     * @param <T> type of value which is check in where of alarm
     */
    public static class CooldownSetter<E extends SmartDevice, T> {
        private final Alarm<E, T> alarm;

        public CooldownSetter(Alarm<E, T> alarm) {
            this.alarm = alarm;
        }

        /**
         * Coldown put into alarm
         *
         * @param cooldown {@link ICooldown}
         * @return {@link SetterMessageGenerator} last step
         */
        public SetterMessageGenerator<E, T> cooldown(ICooldown cooldown) {
            alarm.setColdown(cooldown);
            return new SetterMessageGenerator<>(alarm);
        }

        public Alarm loadCooldown(SharedPreferences prefs, String deviceNumber) {
            // The factory receives a key built from the prefix, e.g. "Device_3_cooldown".
            ICooldown cooldown = ColdownFactory.loadColdown(prefs, deviceNumber + "cooldown");
            return cooldown(cooldown).loadMessage(prefs, deviceNumber);
        }
    }

    /**
     * Setter of message to alarm
     *
     * @param <E> type type of device for which it is checking value
     * @param <T> type of value which is check in where of alarm
     */
    public static class SetterMessageGenerator<E extends SmartDevice, T> {
        private final Alarm<E, T> alarm;

        public SetterMessageGenerator(Alarm<E, T> alarm) {
            this.alarm = alarm;
        }

        /**
         * Setter for MessageGenerator
         *
         * @param messageGenerator {@link IMessageGenerator}
         * @return alarm
         */
        public EndCreateAlarm<E, T> messageGenerator(IMessageGenerator<T> messageGenerator) {
            alarm.setMessageGenerator(messageGenerator);
            return new EndCreateAlarm<>(alarm);
        }

        public Alarm loadMessage(SharedPreferences prefs, String deviceNumber) {
            // The key here is e.g. "Device_3_message". This is the last stored piece, so the chain
            // ends with build.
            IMessageGenerator messageGenerator = MessageGeneratorFactory.loadMessage(prefs, deviceNumber + "message");
            return messageGenerator(messageGenerator).build();
        }
    }

    public static class EndCreateAlarm<E extends SmartDevice, T> {
        private final Alarm<E, T> alarm;

        public EndCreateAlarm(Alarm<E, T> alarm) {
            this.alarm = alarm;
        }

        /**
         * Returns the instance every step filled; calling build twice returns the same object.
         */
        public Alarm<E, T> build() {
            return alarm;
        }
    }

    public static Alarm loadFromFile(SharedPreferences prefs, int deviceNumber, Context context) {
        // deviceNumber becomes the key prefix, e.g. 3 gives "Device_3_". Every key read while
        // loading starts with it.
        String devicePrefsNumber = String.format("Device_%d_", deviceNumber);
        return new NewAlarm<>().loadDevice(prefs, devicePrefsNumber, context);
    }
}
