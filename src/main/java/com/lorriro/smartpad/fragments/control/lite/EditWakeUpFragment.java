/*
 * Edits a SmartLite device's wake-up time with an hour picker and a minute picker. onResume fills
 * the pickers from the locally stored wake-up time, then from the device's settings value, which
 * is either already captured or requested with read() and delivered through the registered
 * listener. Saving sends the time to the device, stores it locally and pops the back stack,
 * showing any exception through MessagePresenter. There is no validation, so any time can be
 * saved.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteSettings;
import com.lorriro.smartpad.ui.NumberPickerHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class EditWakeUpFragment extends SmartDeviceFragment<SmartLite> {
    private static final String TAG = Debug.getClassTag(EditWakeUpFragment.class);
    /**
     * These are fields because the settings listener and setUpTimer write to them after onResume
     * returns.
     */
    private NumberPickerHelper.INumberPickerValueProvider hourProvider;
    private NumberPickerHelper.INumberPickerValueProvider minuteProvider;

    public static EditWakeUpFragment newInstance(String address){
        EditWakeUpFragment f = new EditWakeUpFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        return inflater.inflate(R.layout.edit_wake_up_fragment,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SmartLite device = getDevice();
        View rootView = getView();
        NumberPicker hourView = (NumberPicker) rootView.findViewById(R.id.edit_wake_up_fragment_hour);
        NumberPicker minuteView = (NumberPicker) rootView.findViewById(R.id.edit_wake_up_fragment_minute);
        Button saveButton = (Button)rootView.findViewById(R.id.edit_wake_up_fragment_save);

        hourProvider = NumberPickerHelper.cofigureAllHoursDisplay(hourView);
        minuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(minuteView);

        final ISmartLiteSettings settings = SmartSettingsProvider.getSmartLiteSettings(device);

        // Registered before the read() below so that the device's reply updates both pickers. It
        // is keyed by the device.
        getEventsHelper().registerOnValueChangedListener(device, device.settings(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                setUpTimer(capturedValue);
            }
        });

        // A missing stored wake-up time starts both pickers at 0, which is 00:00.
        HourMinute wakeUp=settings.getWakeUp();
        if(wakeUp==null){
            hourProvider.setValue(0);
            minuteProvider.setValue(0);
        }else{
            hourProvider.setValue(wakeUp.getHour());
            minuteProvider.setValue(wakeUp.getMinute());
        }

        // The device value, if already captured, overrides the stored time; otherwise a read is
        // requested and handled by the listener.
        if(!device.settings().captureValue().hasValue()){
            device.settings().read();
        }else{
            setUpTimer(device.settings().captureValue());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // The device is updated before local storage. If setWakeUp throws, nothing is
                    // stored and the screen stays open with the error shown.
                    HourMinute wakeUp=new HourMinute(hourProvider.getValue(),minuteProvider.getValue());
                    device.setWakeUp(wakeUp);
                    settings.setWakeUp(wakeUp);
                    getFragmentManager().popBackStack();
                }catch(Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
    }

    /**
     * Despite its name, this copies the device's wake-up hour and minute into the pickers. It
     * reads getValue() without checking hasValue().
     */
    private void setUpTimer(ObservableValue.CapturedValue<Settings> capturedValue){
        hourProvider.setValue(capturedValue.getValue().getWakeUpHour());
        minuteProvider.setValue(capturedValue.getValue().getWakeUpMinute());
    }
}
