/*
 * Edits a SmartLite device's on/off timer with four number pickers: on hour, on minute, off hour
 * and off minute. In onResume the pickers are filled first from the locally stored settings, then
 * from the device's settings value. That value is either already captured, or is requested with
 * read() and arrives through the registered listener. The save button is enabled only while the on
 * and off times differ. Saving sends the timer to the device, stores it locally and pops the back
 * stack; any exception is shown through MessagePresenter.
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
import com.lorriro.smartpad.devices.smartlite.Timer;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;
import com.lorriro.smartpad.settings.SmartSettingsProvider;
import com.lorriro.smartpad.settings.lite.ISmartLiteSettings;
import com.lorriro.smartpad.ui.NumberPickerHelper;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class EditTimerFragment extends SmartDeviceFragment<SmartLite> {
    private static final String TAG = Debug.getClassTag(EditTimerFragment.class);
    /**
     * The providers are fields because the settings listener and setUpTimer use them after
     * onResume returns. Each resume replaces them with new ones.
     */
    private NumberPickerHelper.INumberPickerValueProvider onHourProvider;
    private NumberPickerHelper.INumberPickerValueProvider onMinuteProvider;
    private NumberPickerHelper.INumberPickerValueProvider offHourProvider;
    private NumberPickerHelper.INumberPickerValueProvider offMinuteProvider;

    public static EditTimerFragment newInstance(String address){
        EditTimerFragment f = new EditTimerFragment();
        f.setArguments(f.createBundle(address));
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        // The layout is not attached to the container here; its pickers are looked up and
        // configured in onResume.
        return inflater.inflate(R.layout.edit_timer_fragment,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is not null here because onCreateView always returns the inflated layout.
        final SmartLite device = getDevice();
        View rootView = getView();
        NumberPicker onHourView = (NumberPicker) rootView.findViewById(R.id.edit_timer_fragment_on_hour);
        NumberPicker onMinuteView = (NumberPicker) rootView.findViewById(R.id.edit_timer_fragment_on_minute);
        NumberPicker offHourView = (NumberPicker) rootView.findViewById(R.id.edit_timer_fragment_off_hour);
        NumberPicker offMinuteView = (NumberPicker) rootView.findViewById(R.id.edit_timer_fragment_off_minute);
        final Button saveButton = (Button)rootView.findViewById(R.id.edit_timer_fragment_save);

        // Each helper call sets up a picker for hour or minute values and returns the provider
        // through which the picker is read and written.
        onHourProvider = NumberPickerHelper.cofigureAllHoursDisplay(onHourView);
        onMinuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(onMinuteView);
        offHourProvider = NumberPickerHelper.cofigureAllHoursDisplay(offHourView);
        offMinuteProvider = NumberPickerHelper.cofigureAllMinutesDisplay(offMinuteView);

        final ISmartLiteSettings settings = SmartSettingsProvider.getSmartLiteSettings(device);

        // This listener is registered before the read() below, so a fresh settings value reaches
        // the pickers and the save button is re-checked. It is keyed by the device.
        getEventsHelper().registerOnValueChangedListener(device, device.settings(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> capturedValue) {
                setUpTimer(capturedValue);
                validateOnOff(saveButton, onHourProvider,onMinuteProvider,offHourProvider,offMinuteProvider);
            }
        });

        // The stored timer gives the first values. With no stored timer, both times become 00:00,
        // so on equals off and save stays disabled.
        Timer timer=settings.getTimer();
        if(timer==null){
            onHourProvider.setValue(0);
            onMinuteProvider.setValue(0);
            offHourProvider.setValue(0);
            offMinuteProvider.setValue(0);
        }else{
            onHourProvider.setValue(timer.getOn().getHour());
            onMinuteProvider.setValue(timer.getOn().getMinute());
            offHourProvider.setValue(timer.getOff().getHour());
            offMinuteProvider.setValue(timer.getOff().getMinute());
        }

        // With nothing captured yet, a read is requested and its result comes through the
        // listener. Otherwise the captured device values replace the stored ones at once.
        if(!device.settings().captureValue().hasValue()){
            device.settings().read();
        }else{
            setUpTimer(device.settings().captureValue());
        }


        // One listener serves all four pickers, so any scroll re-checks whether on and off still
        // differ.
        NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try{
                    validateOnOff(saveButton, onHourProvider,onMinuteProvider,offHourProvider,offMinuteProvider);
                }catch(Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        };
        onHourView.setOnValueChangedListener(valueChangedListener);
        onMinuteView.setOnValueChangedListener(valueChangedListener);
        offHourView.setOnValueChangedListener(valueChangedListener);
        offMinuteView.setOnValueChangedListener(valueChangedListener);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Order matters: the device is updated first, then local storage, then the
                    // screen closes. If setTimer throws, nothing is stored locally and the
                    // fragment stays open with the error shown.
                    Timer timer=new Timer(new HourMinute(onHourProvider.getValue(),onMinuteProvider.getValue()),new HourMinute(offHourProvider.getValue(),offMinuteProvider.getValue()));
                    device.setTimer(timer);
                    settings.setTimer(timer);
                    getFragmentManager().popBackStack();
                }catch(Exception exception){
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Initial check after the pickers hold their first values. The captured-value branch above
        // does not check the button itself.
        validateOnOff(saveButton, onHourProvider,onMinuteProvider,offHourProvider,offMinuteProvider);
    }

    /**
     * Builds on and off HourMinute values from the settings' hour and minute fields, wraps them in
     * a Timer and writes its parts into the four pickers. It reads getValue() without checking
     * hasValue().
     */
    private void setUpTimer(ObservableValue.CapturedValue<Settings> capturedValue){
        HourMinute on=new HourMinute(capturedValue.getValue().getHourOn(),capturedValue.getValue().getMinuteOn());
        HourMinute off=new HourMinute(capturedValue.getValue().getHourOff(),capturedValue.getValue().getMinuteOff());
        Timer timer=new Timer(on,off);
        onHourProvider.setValue(timer.getOn().getHour());
        onMinuteProvider.setValue(timer.getOn().getMinute());
        offHourProvider.setValue(timer.getOff().getHour());
        offMinuteProvider.setValue(timer.getOff().getMinute());
    }

    /**
     * Save is enabled when either the hour or the minute differs. For example, on 07:30 and off
     * 07:30 disables it, while on 07:30 and off 07:31 enables it. The parameters shadow the
     * provider fields of the same names.
     */
    private void validateOnOff(Button saveButton, NumberPickerHelper.INumberPickerValueProvider onHourProvider, NumberPickerHelper.INumberPickerValueProvider onMinuteProvider, NumberPickerHelper.INumberPickerValueProvider offHourProvider, NumberPickerHelper.INumberPickerValueProvider offMinuteProvider) {
        saveButton.setEnabled(onHourProvider.getValue() != offHourProvider.getValue() || onMinuteProvider.getValue() != offMinuteProvider.getValue());
    }
}
