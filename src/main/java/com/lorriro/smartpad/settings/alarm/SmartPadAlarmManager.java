/*
 * Owns the alarm lifecycle: addAlarm links an alarm back to this manager, registers it and stores
 * it, while removeAlarm unregisters it and drops it. A triggered alarm reports through
 * alarmHadBeenTrigger, which hands it to the presenter. Alarms can reach the event control and
 * advertisement listener passed to the constructor through the getters here. The class also serves
 * AlarmStorage's item list as an item source for AdvertisementsReader.
 */
package com.lorriro.smartpad.settings.alarm;

import com.lorriro.smartpad.advertiments.event.AdvertisementEventGroupListener;
import com.lorriro.smartpad.advertiments.event.MainAdvertisementEventGroupListener;
import com.lorriro.smartpad.advertiments.reader.AdvertisementsReader;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.settings.alarm.builder.Alarm;
import com.lorriro.smartpad.settings.alarm.message.AlertMessage;
import com.lorriro.smartpad.ui.EventControl;
import com.lorriro.smartpad.ui.EventListner;

import java.util.List;

public class SmartPadAlarmManager implements AdvertisementsReader.IItemSource{
    AlarmStorage mAlarmStorage;
    AlarmPresenter mAlarmPresenter;
    private MainAdvertisementEventGroupListener mAdvertisementEventListener;
    private EventControl mEventsHelper;

    public SmartPadAlarmManager(EventListner eventListner,MainAdvertisementEventGroupListener advertisementEventGroupListener) {
        mEventsHelper=eventListner;
        this.mAlarmPresenter = new AlarmPresenter();
        this.mAlarmStorage = new AlarmStorage();
        mAdvertisementEventListener= advertisementEventGroupListener;
    }

    public void addAlarm(Alarm alarm){
        // The back-reference is set before register(). register() runs on every add, even when
        // storage already holds an equal alarm and skips it.
        alarm.setAlarmMenager(this);
        alarm.register();
        mAlarmStorage.addAlarm(alarm);
    }

    public void removeAlarm(Alarm alarm){
        alarm.unRegister();
        mAlarmStorage.removeAlarm(alarm);
    }

    @Override
    public List<SmartDeviceOrGroup<?>> getItems() {
        return mAlarmStorage.getItems();
    }

    public EventControl getEventsHelper(){
        return mEventsHelper;
    }

    public <T> AdvertisementEventGroupListener getAdvertisementEventListener(){
        return mAdvertisementEventListener;
    }

    public void alarmHadBeenTrigger(Alarm alarm,AlertMessage message) {
        mAlarmPresenter.showAlarm(alarm,message);
    }

}
