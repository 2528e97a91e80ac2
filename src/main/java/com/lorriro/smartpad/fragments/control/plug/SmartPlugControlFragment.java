/*
 * Main control screen for a smart plug, showing the current mode as four icons, a relay on/off
 * switch, and mode-specific nested fragments. On resume it subscribes to the device's mode and
 * relay values, draws their cached state, installs click handlers, and then asks the device to
 * read both values; results arrive through the listeners. Each mode maps to a fixed list of nested
 * fragments placed into the containers in order. The last list is kept in a field so it can be
 * removed before the next one is added. The on/off switch is visible only in manual mode.
 */
package com.lorriro.smartpad.fragments.control.plug;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartplug.SmartPlug;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartPlugControlFragment extends SmartDeviceFragment<SmartPlug> {

	private static final String TAG = Debug.getClassTag(SmartPlugControlFragment.class);
    /**
     * Slot i receives the i-th fragment of the current mode's list, so no mode list may have more
     * entries than there are containers.
     */
    private static int[] FRAGMENT_CONTAINERS = {
            R.id.control_smart_plug_mode_fragment_container1,
            R.id.control_smart_plug_mode_fragment_container2,
            R.id.control_smart_plug_mode_fragment_container3,
            R.id.control_smart_plug_mode_fragment_container4
    };

    private ImageView mSwitchOnOffButton;
    /**
     * Fragments added for the mode drawn last. It is null before the first draw and after a mode
     * that adds none, such as manual. setupMode removes these fragments before adding the next
     * set.
     */
    private Fragment[] mLastFragments = null;

	public static SmartPlugControlFragment newInstance(String address) {
		if (address == null) {
			throw new IllegalArgumentException("address is missing.");
		}
		SmartPlugControlFragment f = new SmartPlugControlFragment();
		Bundle args = f.createBundle(address);
		f.setArguments(args);
		return f;
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		final View view = inflater.inflate(R.layout.control_smart_plug_fragment, container, false);
        mSwitchOnOffButton = (ImageView) view.findViewById(R.id.switch_icon);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		final View view = getView();
        final SmartPlug device = (SmartPlug) SmartPadApp.getInstance().getDevice(getAddress());

        getEventsHelper().registerOnValueChangedListener(view, device.mode(), new ObservableValue.OnValueChangedListener<Byte>() {
            @Override
            public void onValueChanged(final ObservableValue.CapturedValue<Byte> capturedValue) {
                setupMode(view, capturedValue);
            }
        });
        getEventsHelper().registerOnValueChangedListener(view, device.relayActive(), new ObservableValue.OnValueChangedListener<Boolean>() {
            @Override
            public void onValueChanged(final ObservableValue.CapturedValue<Boolean> capturedValue) {
                setupActive(capturedValue);
            }
        });

        // Draws from cached values before the reads below finish. The relay is drawn only when a
        // value is cached, because setupActive reads the value directly.
        setupMode(view, device.mode().captureValue());
        if (device.relayActive().captureValue().hasValue()) {
            setupActive(device.relayActive().captureValue());
        }

        // Mode values: 0 manual, 1 motion, 2 time, 3 temperature
        setupModeHandler(device, view, R.id.mode_manual_container, (byte) 0);
        // The byte given to each container must match the value that setupMode tests for the same
        // mode's icon.
        setupModeHandler(device, view, R.id.mode_time_container, (byte) 2);
        setupModeHandler(device, view, R.id.mode_motion_container, (byte) 1);
        setupModeHandler(device, view, R.id.mode_temp_container, (byte) 3);
        mSwitchOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes the opposite of the cached state. equalsValue(true) is also false when
                // nothing is cached, so a tap before any read writes true.
                device.relayActive().write(!device.relayActive().captureValue().equalsValue(true));
            }
        });

        // The reads are requested only after the listeners are registered, so their results are
        // delivered through them.
        device.mode().read();
        device.relayActive().read();
    }

    private void setupActive(final ObservableValue.CapturedValue<Boolean> capturedValue)
    {
        mSwitchOnOffButton.setImageResource(capturedValue.getValue() ?R.drawable.switch_on : R.drawable.switch_off);
    }
    private void setupModeHandler(final SmartPlug device, final View view, final int modeContainerResId, final byte mode) {
        final View modeContainerView = view.findViewById(modeContainerResId);
        modeContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final ObservableValue.CapturedValue<Byte> currentMode = device.mode().captureValue();
                    // Writes only if a mode is cached and differs from the tapped one. It then
                    // requests the relay state again so the switch image can be redrawn after the
                    // mode write.
                    if (currentMode.hasValue() &&
                            currentMode.getValue() != mode) {
                        device.mode().write(mode);

                        device.relayActive().read();
                    }
                } catch (final Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }

            }
        });
    }

    /**
     * Redraws the icons, rebuilds the nested fragments and sets the switch visibility for the
     * captured mode. Example: value 1 lights the motion icon, removes the old fragments, puts the
     * duration picker in container1 and the motion time-slot list in container2, and hides the
     * switch.
     */
    private void setupMode(View view, ObservableValue.CapturedValue<Byte> capturedValue) {
		if (capturedValue == null) {
			throw new IllegalArgumentException("capturedValue is missing.");
		}

        setupImageView(view, R.id.mode_manual_icon, capturedValue.equalsValue((byte) 0), R.drawable.ico_on_off, R.drawable.ico_on_off_on);
        setupImageView(view, R.id.mode_time_icon, capturedValue.equalsValue((byte) 2), R.drawable.ico_timer, R.drawable.ico_timer_on);
        setupImageView(view, R.id.mode_motion_icon, capturedValue.equalsValue((byte) 1), R.drawable.ico_movt, R.drawable.ico_movt_on);
        setupImageView(view, R.id.mode_temp_icon, capturedValue.equalsValue((byte) 3), R.drawable.ico_temp, R.drawable.ico_temp_on);

        Fragment[] newFragments = null;
        // Removing the old set and adding the new one share a transaction, so they commit
        // together. A redraw with an unchanged mode still replaces the fragments with new
        // instances.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mLastFragments != null) {
            for (Fragment lastFragment : mLastFragments) {
                transaction.remove(lastFragment);
            }
        }
        if (capturedValue.equalsValue((byte) 2)) {
            newFragments = getTimeModeFragments();
        } else if (capturedValue.equalsValue((byte) 1)) {
            newFragments = getMotionModeFragments();
        } else if (capturedValue.equalsValue((byte) 3)) {
            newFragments = getTempModeFragments();
        }
        if (newFragments != null) {
            for (int i=0; i<newFragments.length; ++i) {
                transaction.add(FRAGMENT_CONTAINERS[i], newFragments[i]);
            }
        }
        transaction.commit();
        mLastFragments = newFragments;

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the surrounding
        // views do not shift between modes.
        mSwitchOnOffButton.setVisibility(capturedValue.equalsValue((byte) 0) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each time-slot list is given the byte of the mode it belongs to, matching the values used in
     * setupMode.
     */
    private Fragment[] getTimeModeFragments() {
        return new Fragment[]{
                SmartPlugTimeSlotsFragment.newInstance(getAddress(), (byte) 2)
        };
    }

    private Fragment[] getMotionModeFragments() {
        return new Fragment[]{
                MotionDurationFragment.newInstance(getAddress()),
                SmartPlugTimeSlotsFragment.newInstance(getAddress(), (byte) 1)
        };
    }

    private Fragment[] getTempModeFragments() {
        return new Fragment[]{
                TemperatureRangeFragment.newInstance(getAddress()),
                SmartPlugTimeSlotsFragment.newInstance(getAddress(), (byte) 3),
                SmartTemperatureFragment.newInstance(getAddress())
        };
    }

    private void setupImageView(final View view, final int imageViewId,final boolean enabled, final int modeDisabledResId, final int modeEnabledResId) {
        final ImageView imageView = (ImageView) view.findViewById(imageViewId);
        // enabled selects the highlighted drawable; otherwise the plain one is shown.
        imageView.setImageDrawable(getResources().getDrawable(!enabled ? modeDisabledResId : modeEnabledResId));
    }
}
