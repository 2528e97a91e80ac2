/*
 * Base fragment for a single round power button. onCreateView inflates the button and sends its
 * clicks to powerButtonPressed. Each onResume calls readButtonState so subclasses can refresh the
 * state, and they colour the button through setPowerButtonState.
 */
package com.lorriro.smartpad.wear.fragment.tools;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.devices.SmartDevice;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

public abstract class PowerControlFragment<T extends SmartDevice> extends SmartDeviceFragment<T> {
    /**
     * Assigned in onCreateView; setPowerButtonState needs the view to exist.
     */
    private CircledImageView mOnOffButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.power_control_fragment, container, false);

        mOnOffButton = (CircledImageView) view.findViewById(R.id.power_button);
        mOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                powerButtonPressed();
            }
        });
        return view;
    }

    protected abstract void powerButtonPressed();

    protected abstract void readButtonState();

    public void setPowerButtonState(boolean enables) {
        // True shows red and false shows the active colour; getActivity must be non-null, so call
        // this only while the fragment is attached.
        mOnOffButton.setCircleColor(getActivity().getResources().getColor(enables ? R.color.red : R.color.active));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume, on every resume.
        readButtonState();
    }
}
