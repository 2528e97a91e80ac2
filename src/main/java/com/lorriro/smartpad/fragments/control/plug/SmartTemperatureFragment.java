/*
 * Displays and toggles the smart plug's gradient setting as an on/off switch image. On each resume
 * the fragment looks the plug up by its address, subscribes to changes of the useGradient value,
 * paints the currently captured value and then asks the device to read it, so the read result
 * reaches the screen through the listener. Tapping the image writes the opposite of what is shown.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.Application;
import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartTemperatureFragment extends SmartDeviceFragment<SmartPlug> {

    private static final String TAG = Debug.getClassTag(SmartTemperatureFragment.class);

    /**
     * Throws IllegalArgumentException for a null address; the address goes into the arguments
     * bundle, and onResume uses it to find the plug.
     */
    public static SmartTemperatureFragment newInstance(final String address) {
        if (address == null) {
            throw new IllegalArgumentException("address is missing.");
        }

        final SmartTemperatureFragment f = new SmartTemperatureFragment();

        final Bundle args = f.createBundle(address);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
    Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        return inflater.inflate(R.layout.smart_temperature_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = getView();
        final SmartPlug device = (SmartPlug) SmartPadApp.getInstance().getDevice(getAddress());

        final ImageView useGradientView =
                (ImageView) view.findViewById(R.id.smart_temperature_fragment_switch);

        // Registered before the read at the end of onResume, so the value read from the device is
        // delivered to this listener.
        getEventsHelper().registerOnValueChangedListener(view, device.useGradient(), new
                ObservableValue.OnValueChangedListener<Boolean>() {
                    @Override
                    public void onValueChanged(final ObservableValue.CapturedValue<Boolean>
                                                       useGradient) {
                        showUseGradient(useGradientView, useGradient);
                    }
                });

        useGradientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // A missing or false value counts as off, so tapping writes true; only a
                    // captured true leads to writing false.
                    device.useGradient().write(!device.useGradient().captureValue().equalsValue
                            (true));
                } catch (Exception exception) {
                    // Failures from the write are shown to the user rather than propagated out of
                    // the click handler.
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });

        // Paints the value captured now, without waiting for the read below.
        showUseGradient(useGradientView, device.useGradient().captureValue());

        device.useGradient().read();
    }

    private void showUseGradient(final ImageView useGradientView, final ObservableValue
            .CapturedValue<Boolean>
            useGradient) {
        Log.d(TAG, String.format("showUseGradient (%s)", useGradient.toString()));

        // INVISIBLE rather than GONE keeps the switch's space in the layout while the value is
        // still unknown.
        if (!useGradient.hasValue()) {
            useGradientView.setVisibility(View.INVISIBLE);
        } else {
            useGradientView.setVisibility(View.VISIBLE);

            if (useGradient.getValue()) {
                useGradientView.setImageDrawable(Application.getInstance().getResources()
                        .getDrawable(R.drawable.switch_on));
            } else {
                useGradientView.setImageDrawable(Application.getInstance().getResources()
                        .getDrawable(R.drawable.switch_off));
            }
        }
    }
}
