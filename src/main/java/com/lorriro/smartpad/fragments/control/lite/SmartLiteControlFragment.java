/*
 * Drives the light-control screen for one SmartLite device. It shows three mode labels (white,
 * RGB, music), sends the device a mode change when a label is tapped, and embeds a child fragment
 * for the current mode in the tab container. The device's observable settings are the shared
 * source of truth: a change listener and the tap handlers bold the active label, remember the last
 * RGB colour and call updateFragment, which either refreshes the current child or swaps in a new
 * one. Each child is created with this fragment as its LiteControl, through which it reaches
 * brightness, colour, sequence, power and music-settings calls.
 */
package com.lorriro.smartpad.fragments.control.lite;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceFragment;

import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;
import pl.zalbeno.bluetoothle.ObservableValue.OnValueChangedListener;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class SmartLiteControlFragment extends SmartDeviceFragment<SmartLite> implements LiteControl
{
    private static final String TAG = Debug.getClassTag(SmartLiteControlFragment.class);
    /**
     * Pure green, used as the RGB colour until a settings update in colour mode records the
     * device's real colour.
     */
    private static final int DEFAULT_COLOR = Color.rgb(0, 255, 0);
    private SmartLite mDevice;
    /**
     * Mode of the child currently shown. It is null until the first updateFragment, which forces
     * that call to create a child. The field survives onResume, so a resume in the same mode
     * refreshes the existing child instead of replacing it.
     */
    private LightColorMode mLastMode;
    /**
     * Colour restored when RGB is tapped while in white or music mode; it is refreshed from
     * settings whenever they report colour mode.
     */
    private int mLastColor = DEFAULT_COLOR;
    /**
     * Child last placed in the tab container; it is assigned only in updateFragment.
     */
    private Fragment mCurrentFragment;

    public SmartLiteControlFragment()
    {
    }

    public static SmartLiteControlFragment newInstance(@NonNull String deviceAddress)
    {
        // The @NonNull annotation is not enforced at runtime, so a null address is rejected here
        // rather than stored in the arguments bundle.
        if(deviceAddress == null)
        {
            throw new IllegalArgumentException("address is missing.");
        }

        SmartLiteControlFragment instance = new SmartLiteControlFragment();
        // The address travels in the arguments bundle, so the framework can recreate the fragment
        // with it; onResume reads it back through getAddress.
        Bundle arguments = instance.createBundle(deviceAddress);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.control_smart_lite_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();

        // The device is looked up again on every resume from the app-wide registry by address, and
        // all handlers below use this field.
        mDevice = (SmartLite) SmartPadApp.getInstance().getDevice(getAddress());

        View fragmentView = getView();

        final TextView whiteText = ((TextView) fragmentView.findViewById(R.id.white_text));
        final TextView rgbText = ((TextView) fragmentView.findViewById(R.id.rgb_text));
        final TextView musicText = ((TextView) fragmentView.findViewById(R.id.music_text));

        // First-version devices have no music mode: the music label and its divider are removed,
        // and the RGB label is left-aligned to fill the row.
        if (!mDevice.isSecondVersion()) {
            fragmentView.findViewById(R.id.music_divider).setVisibility(View.GONE);
            musicText.setVisibility(View.GONE);
            rgbText.setGravity(Gravity.LEFT);
        }

        whiteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Works from the last captured settings; with no value yet, the tap does
                    // nothing.
                    CapturedValue<Settings> settings = mDevice.settings().captureValue();
                    if (settings.hasValue())
                    {

                        // White is sent only when it is not already active. The read afterwards
                        // refreshes the captured value so the change listener can rebold the
                        // labels.
                        if(!settings.getValue().getIsWhiteMode()) {
                            setDeviceWhiteColor(mDevice);
                        }
                        mDevice.settings().read();
                    }
                }
                catch(Exception ex)
                {
                    MessagePresenter.getInstance().showException(ex);
                }
            }
        });

        rgbText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    CapturedValue<Settings> settings = mDevice.settings().captureValue();
                    if (settings.hasValue())
                    {
                        // Leaving white or music mode restores the last remembered RGB colour;
                        // when colour mode is already on, only a settings read is requested.
                        if(settings.getValue().getIsWhiteMode() || settings.getValue().getIsMusicMode()) {
                            setDeviceColor(mDevice, mLastColor);
                        }
                        mDevice.settings().read();
                    }
                }
                catch(Exception ex)
                {
                    MessagePresenter.getInstance().showException(ex);
                }
            }
        });

        musicText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    CapturedValue<Settings> settings = mDevice.settings().captureValue();
                    if (settings.hasValue())
                    {
                        if(!settings.getValue().getIsMusicMode()) {
                            setDeviceMusicMode(mDevice);
                        }

                        // No read is requested here. The labels and child are updated straight
                        // from the settings captured before the mode command was sent.
                        if(settings.getValue().getIsWhiteMode())
                        {
                            whiteText.setTypeface(Typeface.DEFAULT_BOLD);
                            rgbText.setTypeface(Typeface.DEFAULT);
                            musicText.setTypeface(Typeface.DEFAULT);
                        }
                        else if(!settings.getValue().getIsMusicMode())
                        {
                            whiteText.setTypeface(Typeface.DEFAULT);
                            rgbText.setTypeface(Typeface.DEFAULT_BOLD);
                            musicText.setTypeface(Typeface.DEFAULT);
                            mLastColor = settings.getValue().getColor();
                        }
                        else
                        {
                            whiteText.setTypeface(Typeface.DEFAULT);
                            rgbText.setTypeface(Typeface.DEFAULT);
                            musicText.setTypeface(Typeface.DEFAULT_BOLD);
                        }

                        updateFragment(settings);
                    }
                }
                catch(Exception ex)
                {
                    MessagePresenter.getInstance().showException(ex);
                }
            }
        });

        // The listener is tied to fragmentView through the events helper. It uses the same
        // priority as getMode: white first, then colour when music is off, otherwise music.
        getEventsHelper()
                .registerOnValueChangedListener(
                        fragmentView,
                        mDevice.settings(),
                        new OnValueChangedListener<Settings>()
                        {
                            @Override
                            public void onValueChanged(CapturedValue<Settings> capturedValue)
                            {
                                if (capturedValue.hasValue())
                                {
                                    if(capturedValue.getValue().getIsWhiteMode())
                                    {
                                        whiteText.setTypeface(Typeface.DEFAULT_BOLD);
                                        rgbText.setTypeface(Typeface.DEFAULT);
                                        musicText.setTypeface(Typeface.DEFAULT);
                                    }
                                    else if(!capturedValue.getValue().getIsMusicMode())
                                    {
                                        whiteText.setTypeface(Typeface.DEFAULT);
                                        rgbText.setTypeface(Typeface.DEFAULT_BOLD);
                                        musicText.setTypeface(Typeface.DEFAULT);
                                        // The colour is recorded only in colour mode, so
                                        // mLastColor holds the last RGB colour the device reported
                                        // rather than a white or music state.
                                        mLastColor = capturedValue.getValue().getColor();
                                    }
                                    else
                                    {
                                        whiteText.setTypeface(Typeface.DEFAULT);
                                        rgbText.setTypeface(Typeface.DEFAULT);
                                        musicText.setTypeface(Typeface.DEFAULT_BOLD);
                                    }

                                    updateFragment(capturedValue);
                                }
                            }
                        });

        // With nothing captured yet, a read is requested and the listener registered above handles
        // the result; otherwise the child is built at once.
        CapturedValue<Settings> settings = mDevice.settings().captureValue();
        if (!settings.hasValue())
        {
            mDevice.settings().read();
        }
        else
        {
            updateFragment(settings);
        }
    }



    /**
     * Rebuilds the child only when the mode changes. In the same mode, the existing child receives
     * the new Settings, but only if it is attached and implements UpdateChildFragment. Callers
     * must pass a capture that has a value, because getMode throws otherwise.
     */
    private void updateFragment(@NonNull CapturedValue<Settings> setting) {

        if(mLastMode != null && getMode(setting) == mLastMode) {
            if (mCurrentFragment != null && !mCurrentFragment.isDetached()) {
                if(mCurrentFragment instanceof UpdateChildFragment)
                    ((UpdateChildFragment) mCurrentFragment).onFragmentUpdate(setting.getValue());
            }
        } else {
            mLastMode = getMode(setting);
            mCurrentFragment = null;
            // WHITE and COLOR share one child class, and its boolean argument selects the white
            // variant.
            switch (getMode(setting)) {
                case MUSIC:
                    mCurrentFragment = SmartLiteMusicControlFragment.newInstance(this);
                    break;
                case COLOR:
                    mCurrentFragment = SmartLiteWhiteColourControlFragment.newInstance(false, this);
                    break;
                case WHITE:
                    mCurrentFragment = SmartLiteWhiteColourControlFragment.newInstance(true, this);
                    break;
            }
            if(mCurrentFragment != null)
                showFragment(mCurrentFragment);
        }
    }
    private void showFragment(@NonNull Fragment fragment)
    {
        // Uses this fragment's own FragmentManager rather than a child manager, replacing whatever
        // sits in tab_container.
        getFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.tab_container,
                        fragment)
                .commit();
    }

    private void setDeviceWhiteColor(@NonNull SmartLite device)
    {
        device.setWhiteColor();
    }

    private void setDeviceMusicMode(@NonNull SmartLite device)
    {
        device.setMusicMode(true);
    }

    /**
     * Each channel is taken from the packed int as 0..255 and cast to a signed byte that keeps its
     * bit pattern: 255 becomes -1, and 128 becomes -128.
     */
    private void setDeviceColor(@NonNull SmartLite device, int color)
    {
        device.setColor(
                (byte)Color.red(color),
                (byte)Color.green(color),
                (byte)Color.blue(color));
    }

    public enum LightColorMode {
        WHITE, COLOR, MUSIC
    }

    /**
     * White takes priority: white=true with music=true gives WHITE; white=false with music=true
     * gives MUSIC; both false gives COLOR.
     */
    private LightColorMode getMode(CapturedValue<Settings> setting) {
        if (!setting.hasValue()) {
            throw new NullPointerException("setting has no value");
        }
        return setting.getValue().getIsWhiteMode() ? LightColorMode.WHITE : !setting.getValue().getIsMusicMode() ? LightColorMode.COLOR : LightColorMode.MUSIC;
    }


    @Override
    public void turnOnOff() {
        try
        {
            // Toggles from the last captured on/off state. With no captured settings nothing is
            // sent, and device errors are shown to the user instead of propagating.
            CapturedValue<Settings> settings = mDevice.settings().captureValue();
            if(settings.hasValue())
            {
                if(settings.getValue().getIsOn())
                {
                    mDevice.turnOff();
                }
                else
                {
                    mDevice.turnOn();
                }
            }
        }
        catch(Exception ex)
        {
            MessagePresenter.getInstance().showException(ex);
        }
    }

    @Override
    public void brightnessChanged(int changeTo) {
        mDevice.setBrightness(changeTo);
    }

    @Override
    public void temperatureChange(int changeTo) {
        mDevice.setCCT(changeTo);
    }

    @Override
    public void setColor(int color) {
        mDevice.setColor(
                (byte) Color.red(color),
                (byte) Color.green(color),
                (byte) Color.blue(color));
    }

    @Override
    public void setColorSequence(int color) {
        getDevice().setColorSequence(color);
    }

    @Override
    public boolean isTccSupported() {
        return mDevice.checkIfCCTSupported();
    }

    /**
     * Lets a child pull the current settings; it does nothing when none are captured yet.
     */
    @Override
    public void getSettingsForUpdate() {
        if(mDevice.settings().captureValue().hasValue())
        updateFragment(mDevice.settings().captureValue());
    }

    @Override
    public void setSequences(int[] colors) {
        // Sequences and transitions are sent only to second-version devices; older ones get an
        // error log and no command.
        if(mDevice.isSecondVersion()) {
            mDevice.setSequences(colors);
        } else {
            Log.e("SEQUENCES", "device not supported");
        }
    }

    @Override
    public void setTransition(int transition, int speed) {
        if(mDevice.isSecondVersion()) {
            mDevice.setTransition(transition, speed);
        } else {
            Log.e("SEQUENCES", "device not supported");
        }
    }

    @Override
    public String getMusicSettingsJson() {
        // Music settings are stored by the app under the device address, not on the device; the
        // JSON is passed through without being read here.
        String settingsJson =  SmartPadApp.getInstance().getMusicSettingJson(mDevice.getAddress());
        return settingsJson;
    }

    @Override
    public void setMusicSettingsJson(String json) {
        SmartPadApp.getInstance().saveMusicSettings(mDevice.getAddress(), json);
    }
}
