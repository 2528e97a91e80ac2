package com.lorriro.smartpad.settings.alarm.builder;

import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.settings.alarm.SmartPadAlarmManager;
import com.lorriro.smartpad.settings.alarm.coldown.ICooldown;
import com.lorriro.smartpad.settings.alarm.equesion.Equation;
import com.lorriro.smartpad.settings.alarm.message.IMessageGenerator;
import com.lorriro.smartpad.settings.alarm.value.IValueListener;

import pl.zalbeno.diagnostics.Debug;

/**
 * Object,represent alarm which can be defined and support
 *
 * @param <E> type of device for which we watch changes of values
 * @param <T> type of value for which we watch.It should be the same as the value type in {@link Equation}
 *            and {@link ICooldown}
 */
public class Alarm<E extends SmartDevice, T> {

    private final static String TAG = Debug.getClassTag(Alarm.class);
    private IMessageGenerator<T> mMessageGenerator;
    private IValueListener<E, T> mIValueListener;
    private ICooldown mColdown;
    private Equation<T> mEquation;
    private T mParams;
    private SmartPadAlarmManager mAlarmMenager;
    private E mDevice;

    /**
     * Unregistering listener of value change for alarm
     */
    public void unRegister() {
        // Uses the manager set through setAlarmMenager, which the builder chain never sets; it
        // must be set before register, and unregistering needs that same manager.
        mIValueListener.unRegisterListener(mAlarmMenager);
    }

    /**
     * Registering listener of value change for alarm
     */
    public void register() {
        mIValueListener.registerListener(mAlarmMenager);
    }

    public E getDevice() {
        return mDevice;
    }

    public IMessageGenerator getMessageGenerator() {
        return mMessageGenerator;
    }

    protected void setIValueListener(IValueListener<E, T> IValueListener) {
        this.mIValueListener = IValueListener;
    }

    protected void setColdown(ICooldown coldown) {
        this.mColdown = coldown;
    }

    protected void setParams(T params) {
        this.mParams = params;
    }

    protected void setDevice(E device) {
        this.mDevice = device;
    }

    protected void setEquation(Equation<T> equation) {
        this.mEquation = equation;
    }

    /**
     * Method handles changed Value. Template method
     *
     * @param value changed value
     */
    public void valueHadBeenChanged(T value) {
        // Fires only when the equation holds and the cooldown allows it. Because of the &&, the
        // cooldown is not queried when the equation is false.
        if (mEquation.checkIfTrue(mParams, value) && mColdown.isCooldown()) {
            // The message is built from the triggering value before the cooldown is told the
            // condition was met.
            mAlarmMenager.alarmHadBeenTrigger(this, mMessageGenerator.createMessage(this, value));
            mColdown.metAssumption();
        } else {
            // Reached both when the equation fails and when it holds but the cooldown blocks, so
            // every value that does not fire counts as not met.
            mColdown.notMetAssumption();
        }
    }

    public void setAlarmMenager(SmartPadAlarmManager alarmMenager) {
        this.mAlarmMenager = alarmMenager;
    }

    public void setMessageGenerator(IMessageGenerator<T> messageGenerator) {
        this.mMessageGenerator = messageGenerator;
    }


}
