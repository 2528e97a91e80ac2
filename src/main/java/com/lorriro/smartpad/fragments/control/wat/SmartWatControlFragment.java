/*
 * Controls a SmartWat: the mode chosen by the byte codes 0x00 (manual container) and 0x02 (time
 * container), the relay on/off switch, and syncing of low-rate change times with local storage.
 * onResume places an ActualPowerFragment in its container. setupMode then registers listeners for
 * mode, relayActive and lowRateChangeTime, draws the current state, wires the click handlers and
 * triggers reads. Each mode update swaps icons, switch visibility and child fragments, and
 * mLastFragments remembers the added children so the next update can remove them. mICostStorage is
 * created in onCreateView and is used by the low-rate listener.
 */
package com.lorriro.smartpad.fragments.control.wat;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.devices.smartwat.CostStorageImp;
import com.lorriro.smartpad.devices.smartwat.ICostStorage;
import com.lorriro.smartpad.devices.smartwat.LowRateChangeTimes;
import com.lorriro.smartpad.devices.smartwat.SmartWat;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue;

public class SmartWatControlFragment extends SmartDeviceFragment<SmartWat> {
    /**
     * Key for the low-rate listener, so that listener can be unregistered on its own after its
     * first callback.
     */
    private static final String KEY_LOW_RATE = "KEY_LOW_RATE";
    /**
     * Filled by index in parallel with the array from getTimeModeFragments. With one container,
     * only one child can be added per mode.
     */
    private static final int FRAGMENT_CONTAINERS[] = new int[] {
            R.id.control_smart_wat_mode_fragment_container1
    };

    /**
     * Child fragments added by the last mode update, or null when none were added.
     */
    private Fragment[] mLastFragments;
    private ICostStorage mICostStorage;
    private static final String TAG = SmartWatControlFragment.class.getSimpleName();


    private ImageView mSwitchOnOffButton;

    public static SmartWatControlFragment newInstance(@NonNull String address) {
        if(address == null) {
            throw new IllegalArgumentException("address is missing.");
        }
        SmartWatControlFragment f = new SmartWatControlFragment();
        Bundle args = f.createBundle(address);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.smart_wat_control_fragment, container, false);
        mICostStorage = new CostStorageImp(getActivity());
        mSwitchOnOffButton = (ImageView) view.findViewById(R.id.switch_icon);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final View view = getView();
        // Using replace means each resume swaps in a fresh power fragment instead of stacking
        // another one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.smart_wat_control_fragment_container1, ActualPowerFragment.newInstance(getAddress()))
                .commit();

        final SmartWat device = getDevice();
        setupMode(view, device);
        getDevice().ledOnOff().read();
    }

    private void setupMode(final View view, final SmartWat device) {
        // The mode and relay listeners are keyed on the fragment's view.
        getEventsHelper().registerOnValueChangedListener(view, device.mode(), new ObservableValue.OnValueChangedListener<Byte>(){
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Byte> capturedValue) {
                setupMode(view, capturedValue);
            }
        });

        getEventsHelper().registerOnValueChangedListener(view, device.relayActive(), new ObservableValue.OnValueChangedListener<Boolean>(){
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Boolean> capturedValue) {
                setupActive(capturedValue);
            }
        });

        // Runs once: after syncing with storage it unregisters itself by KEY_LOW_RATE, so later
        // changes to the device value are not pushed again.
        getEventsHelper().registerOnValueChangedListener(KEY_LOW_RATE, device.lowRateChangeTime(), new ObservableValue.OnValueChangedListener<LowRateChangeTimes>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<LowRateChangeTimes> capturedValue) {
                checkCostStorage(capturedValue);
                getEventsHelper().unregisterAllEvents(KEY_LOW_RATE);
            }
        });

        // Applies the already captured values at once, so the UI reflects the known state before
        // the reads return. setupMode throws if the captured value is null.
        setupMode(view, device.mode().captureValue());
        setupActive(device.relayActive().captureValue());

        setupModeHandler(device, view, R.id.mode_manual_container, (byte) 0x00);
        setupModeHandler(device, view, R.id.mode_time_container, (byte) 0x02);

        mSwitchOnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the relay: writes true unless the captured value equals true, so an
                // empty capture also leads to writing true.
                device.relayActive().write(!device.relayActive().captureValue().equalsValue(true));
            }
        });

        // These reads come after the listeners are registered, so their results reach them.
        device.mode().read();
        device.lowRateChangeTime().read();
    }

    /**
     * Reconciles the stored times with the device value, and the stored times win whenever they
     * exist. If both are missing, default times are created, written to the device and saved. If
     * only the stored times exist, or both exist, the stored times are written to the device. If
     * only the device has a value, it is saved locally.
     */
    private void checkCostStorage(ObservableValue.CapturedValue<LowRateChangeTimes> capturedValue) {
        LowRateChangeTimes times = mICostStorage.getLowRateChangeTimes();

        if(times == null && !capturedValue.hasValue()) {
            Log.d(TAG, "times == null && !capturedValue.hasValue()");
            times = new LowRateChangeTimes();
            getDevice().lowRateChangeTime().write(times);
            mICostStorage.saveLowRateChangeTime(times);
        } else if(times != null && capturedValue.hasValue()) {
            Log.d(TAG, "times != null && capturedValue.hasValue()");
            getDevice().lowRateChangeTime().write(times);
        } else if(times == null && capturedValue.hasValue()) {
            Log.d(TAG, "times == null && capturedValue.hasValue()");
            mICostStorage.saveLowRateChangeTime(capturedValue.getValue());
        } else {
            getDevice().lowRateChangeTime().write(times);
            Log.d(TAG, "else");
        }
    }

    /**
     * An empty capture leaves the switch icon unchanged.
     */
    private void setupActive(ObservableValue.CapturedValue<Boolean> capturedValue) {
        if(capturedValue.hasValue()) {
            mSwitchOnOffButton.setImageResource(capturedValue.getValue() ?
                    R.drawable.switch_on : R.drawable.switch_off);
        }
    }

    /**
     * When the mode container is clicked, the given mode is written only if the current mode is
     * known and differs. The relay state is then read again. A click while the mode is unknown
     * does nothing, and any exception is shown through MessagePresenter.
     */
    private void setupModeHandler(@NonNull final SmartWat device, final View view,
                                  @IdRes int modeContainerResId,
                                  final byte mode) {
        View modeContainerView = view.findViewById(modeContainerResId);
        modeContainerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ObservableValue.CapturedValue<Byte> currentMode = device.mode().captureValue();

                    // getValue() returns a Byte, which is unboxed here, so the comparison is
                    // numeric.
                    if(currentMode.hasValue() && currentMode.getValue() != mode) {
                        device.mode().write(mode);
                        device.relayActive().read();
                    }
                } catch (Exception exception) {
                    MessagePresenter.getInstance().showException(exception);
                }
            }
        });
    }

    /**
     * Lights the icon that matches the mode. One transaction removes the previous children and
     * adds the new ones. Only mode 0x02 produces children, so any other value, including an empty
     * capture, leaves the container empty.
     */
    private void setupMode(View view, ObservableValue.CapturedValue<Byte> capturedValue) {
        if(capturedValue == null) {
            throw new IllegalArgumentException("capturedValue is missing.");
        }

        setupImageView(view, R.id.mode_manual_icon, capturedValue.equalsValue((byte) 0x00), R.drawable.ico_on_off, R.drawable.ico_on_off_on);
        setupImageView(view, R.id.mode_time_icon, capturedValue.equalsValue((byte) 0x02), R.drawable.ico_timer, R.drawable.ico_timer_on);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (mLastFragments != null) {
            for (Fragment lastFragment : mLastFragments) {
                transaction.remove(lastFragment);
            }
        }

        Fragment[] newFragments = null;
        if(capturedValue.equalsValue((byte) 0x02)) {
            newFragments = getTimeModeFragments();
        }

        if(newFragments != null) {
            for (int i = 0; i < newFragments.length; i ++) {
                transaction.add(FRAGMENT_CONTAINERS[i], newFragments[i]);
            }
        }

        transaction.commit();
        // Recorded so that the next mode update can remove exactly these children.
        mLastFragments = newFragments;

        // The on/off switch shows only in mode 0x00. INVISIBLE keeps its space in the layout.
        mSwitchOnOffButton.setVisibility(capturedValue.equalsValue((byte) 0x00) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds new instances on every call, for this device's address and mode 0x02.
     */
    private Fragment[] getTimeModeFragments() {
        Fragment[] fragment = new Fragment[] {
                SmartWatTimeSlotsFragment.newInstance(getAddress(), (byte) 0x02)
        };
        return fragment;
    }

    /**
     * Shows modeEnabledResId when enabled is true and modeDisabledResId otherwise.
     */
    private void setupImageView(View view, @IdRes int imageViewId, boolean enabled, @DrawableRes int modeDisabledResId, @DrawableRes int modeEnabledResId) {
        ImageView imageView = (ImageView) view.findViewById(imageViewId);
        imageView.setImageDrawable(getResources().getDrawable(!enabled ?
                modeDisabledResId : modeEnabledResId));

    }
}
