package com.lorriro.smartpad.ui;

import com.lorriro.smartpad.devices.SmartDevice;

import java.util.ArrayList;

import pl.zalbeno.bluetoothle.BluetoothLeDevice;
import pl.zalbeno.bluetoothle.ISupportNotifications;
import pl.zalbeno.bluetoothle.ObservableValue;

/**
 * EventListner - forwards registrations to a parent EventControl and
 * remembers the ids used, so they can be unregistered again.
 * <p/>
 * unregisterAllEvents() unregisters every remembered id,
 * unregisterAllEvents(Object) only the given one.
 */
public class EventListner implements EventControl{

    // control that actually registers the callbacks
    public EventControl mParent;
    // ids registered through this object
    public ArrayList<Object> mValueChangeList;

    /**
     * Every registration is forwarded to control; this object only tracks ids.
     */
    public EventListner(EventControl control){
        this.mParent = control;
        this.mValueChangeList = new ArrayList<>();
    }

    public void unregisterAllEvents(){
        // unregister ALL elements contained
        for(Object object : mValueChangeList){
            this.mParent.unregisterAllEvents(object);
        }
        // The list is replaced after the loop instead of being changed inside it, so iteration is
        // not disturbed.
        this.mValueChangeList = new ArrayList<>();
    }

    public void unregisterAllEvents(Object id){
        // Ids not registered here are ignored and never reach the parent.
        if(mValueChangeList.contains(id)){
            mValueChangeList.remove(id);
            mParent.unregisterAllEvents(id);
        }
    }



    @Override
    public void registerOnStateChangedListener(Object id, SmartDevice smartDevice, BluetoothLeDevice.OnStateChangeListener valueListener){
        // Each id is kept once, however many listeners share it; the parent still gets every
        // registration.
        if (!this.mValueChangeList.contains(id))
            this.mValueChangeList.add(id);

        mParent.registerOnStateChangedListener(id, smartDevice, valueListener);
    }

    @Override
    public <T> void registerOnValueChangedListener(Object id, ObservableValue<T> observable, ObservableValue.OnValueChangedListener<T> valueListener) {
        if (!this.mValueChangeList.contains(id))
            this.mValueChangeList.add(id);

        mParent.registerOnValueChangedListener(id, observable, valueListener);
    }

    @Override
    public void registerNotification(Object id, ISupportNotifications notificationProvider) {
        if (!this.mValueChangeList.contains(id))
            this.mValueChangeList.add(id);

        mParent.registerNotification(id, notificationProvider);
    }
}
