/*
 * Shows the control screen for one SmartLite group. The screen has three mode labels (white, RGB,
 * music) and hosts a child fragment in tab_container that matches the group's current mode.
 * onResume wires the screen: it caches the group, adjusts the music label by device version,
 * attaches click listeners that send mode commands, and registers a settings listener. That
 * listener bolds the active label and calls updateFragment. updateFragment swaps the child only
 * when the mode changes; otherwise it forwards fresh settings to the child. The child calls back
 * through the LiteControl methods, which use mGroup, so they depend on onResume having run first.
 */
package com.lorriro.smartpad.fragments.control.lite.groups;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.MessagePresenter;
import com.lorriro.smartpad.app.SmartPadApp;
import com.lorriro.smartpad.app.groups.SmartLiteGroup;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.fragments.SmartDeviceGroupFragment;
import com.lorriro.smartpad.fragments.control.lite.LiteControl;
import com.lorriro.smartpad.fragments.control.lite.SmartLiteControlFragment;
import com.lorriro.smartpad.fragments.control.lite.SmartLiteMusicControlFragment;
import com.lorriro.smartpad.fragments.control.lite.SmartLiteWhiteColourControlFragment;
import com.lorriro.smartpad.fragments.control.lite.UpdateChildFragment;

import pl.zalbeno.bluetoothle.ObservableValue;
import pl.zalbeno.diagnostics.Debug;
import pl.zalbeno.diagnostics.Log;

public class ControlFragment extends SmartDeviceGroupFragment<SmartLite, SmartLiteGroup> implements LiteControl {

    private final static String TAG = Debug.getClassTag(ControlFragment.class);
    /**
     * Pure green, rgb(0, 255, 0), is used as the colour to restore until an RGB-mode settings
     * value has been seen.
     */
    private static final int DEFAULT_COLOR = Color.rgb(0x0, 0xFF, 0x0);
    private Fragment mCurrentFragment;
    /**
     * The mode of the child now shown. It stays null until the first updateFragment call, and that
     * null forces the first child to be created.
     */
    private SmartLiteControlFragment.LightColorMode mLastMode;
    /**
     * The last colour reported while the group was in RGB mode. It is refreshed by the settings
     * listener and the music click, and sent back to the group when the RGB label is tapped from
     * white or music mode.
     */
    private int mLastColor = DEFAULT_COLOR;
    /**
     * Set in onResume from the base class. Every LiteControl callback below dereferences it.
     */
    private SmartLiteGroup mGroup;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param groupId Id of group to be used in this control fragment.
     * @return A new instance of fragment ControlFragment.
     */
    public static ControlFragment newInstance(String groupId) {
        // Fails fast with IllegalArgumentException before any fragment is built.
        if (groupId == null) {
            throw new IllegalArgumentException("groupId is missing.");
        }

        ControlFragment f = new ControlFragment();
        Bundle args = f.createBundle(groupId);

        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.control_smart_lite_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // The group is fetched again on every resume, so the callbacks always use the group
        // current at the last resume.
        mGroup = super.getGroup();
        final View view = getView();
        final TextView whiteText = (TextView) view.findViewById(R.id.white_text);
        final TextView rgbText = (TextView) view.findViewById(R.id.rgb_text);
        final TextView musicText = (TextView) view.findViewById(R.id.music_text);

        // Groups not reporting the second version get no music option, and the RGB label is
        // left-aligned to take the freed space. Each settings type is then read. If any read makes
        // isSecondVersion true, the divider and music label are shown again and RGB is re-centred.
        if (!mGroup.isSecondVersion()) {
            view.findViewById(R.id.music_divider).setVisibility(View.GONE);
            musicText.setVisibility(View.GONE);
            rgbText.setGravity(Gravity.LEFT);
            for (final SmartLite.SettingsType settingsType : mGroup.getAllSettings()) {
                getEventsHelper().registerOnValueChangedListener(settingsType.getName(), settingsType, new ObservableValue.OnValueChangedListener<Settings>() {
                    @Override
                    public void onValueChanged(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
                        if (mGroup.isSecondVersion()) {
                            view.findViewById(R.id.music_divider).setVisibility(View.VISIBLE);
                            musicText.setVisibility(View.VISIBLE);
                            rgbText.setGravity(Gravity.CENTER);
                        }
                    }
                });
                // The read is started after its listener is registered, so the result cannot
                // arrive unobserved.
                settingsType.read();
            }
        }

        whiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ObservableValue.CapturedValue<Settings> settings = mGroup.settings();
                    // The white command is sent only when settings are known and the group is not
                    // already white. A tap before the first settings read does nothing.
                    if (settings.hasValue() && !settings.getValue().getIsWhiteMode()) {
                        setGroupWhiteColor(mGroup);
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });

        rgbText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ObservableValue.CapturedValue<Settings> settings = mGroup.settings();
                    if (settings.hasValue()) {
                        // The colour is only restored when leaving white or music mode; tapping
                        // RGB while already in RGB mode is a no-op. With no RGB value seen yet,
                        // DEFAULT_COLOR sends red 0, green 0xFF and blue 0.
                        if (settings.getValue().getIsWhiteMode() || settings.getValue().getIsMusicMode()) {
                            setGroupColor(mGroup, mLastColor);
                        }
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });

        musicText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ObservableValue.CapturedValue<Settings> settings = mGroup.settings();
                    if (settings.hasValue()) {

                        // The music command is skipped if music mode is already on. Settings are
                        // then fetched again so the labels and child reflect the group after the
                        // command.
                        if (!settings.getValue().getIsMusicMode()) {
                            setGroupMusicMode(mGroup);
                        }
                        settings = mGroup.settings();
                        // This uses the same label rule as the settings listener below: white wins
                        // over music, and RGB means neither flag is set.
                        if (settings.getValue().getIsWhiteMode()) {
                            whiteText.setTypeface(Typeface.DEFAULT_BOLD);
                            rgbText.setTypeface(Typeface.DEFAULT);
                            musicText.setTypeface(Typeface.DEFAULT);
                        } else if (!settings.getValue().getIsMusicMode()) {
                            whiteText.setTypeface(Typeface.DEFAULT);
                            rgbText.setTypeface(Typeface.DEFAULT_BOLD);
                            musicText.setTypeface(Typeface.DEFAULT);
                            mLastColor = settings.getValue().getColor();
                        } else {
                            whiteText.setTypeface(Typeface.DEFAULT);
                            rgbText.setTypeface(Typeface.DEFAULT);
                            musicText.setTypeface(Typeface.DEFAULT_BOLD);
                        }
                        // Passing the re-fetched settings lets the child be swapped immediately,
                        // without waiting for a change event.
                        updateFragment(settings);
                    }
                } catch (Exception e) {
                    MessagePresenter.getInstance().showException(e);
                }
            }
        });

        // This is the main settings listener, keyed by the view. Each change bolds exactly one
        // label and refreshes the child. mLastColor is captured only in RGB mode, so switching to
        // white or music keeps the colour to restore later.
        getEventsHelper().registerOnValueChangedListener(view, mGroup.getSettingsValueForEvents(), new ObservableValue.OnValueChangedListener<Settings>() {
            @Override
            public void onValueChanged(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {

                if (settingsCapturedValue.hasValue()) {
                    if (settingsCapturedValue.getValue().getIsWhiteMode()) {
                        whiteText.setTypeface(Typeface.DEFAULT_BOLD);
                        rgbText.setTypeface(Typeface.DEFAULT);
                        musicText.setTypeface(Typeface.DEFAULT);
                    } else if (!settingsCapturedValue.getValue().getIsMusicMode()) {
                        whiteText.setTypeface(Typeface.DEFAULT);
                        rgbText.setTypeface(Typeface.DEFAULT_BOLD);
                        musicText.setTypeface(Typeface.DEFAULT);
                        mLastColor = settingsCapturedValue.getValue().getColor();
                    } else {
                        whiteText.setTypeface(Typeface.DEFAULT);
                        rgbText.setTypeface(Typeface.DEFAULT);
                        musicText.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                    updateFragment(settingsCapturedValue);
                }
            }
        });

        // The initial display depends on cached settings. If none are cached, a read is requested
        // and the listener above draws the screen when the value arrives. Otherwise the child is
        // shown at once.
        ObservableValue.CapturedValue<Settings> settings = mGroup.settings();

        if (!settings.hasValue()) {
            mGroup.getSettingsValueForEvents().read();
        } else {
            updateFragment(settings);
        }
    }

    /**
     * Precondition: settingsCapturedValue must hold a value, because getMode throws otherwise. A
     * changed mode, or the first call, builds a new child and replaces the old one. An unchanged
     * mode instead pushes the settings to the existing child if it implements UpdateChildFragment.
     */
    private void updateFragment(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
        if (mLastMode == null || getMode(settingsCapturedValue) != mLastMode) {
            mLastMode = getMode(settingsCapturedValue);

            // Cleared before the switch, so a mode with no matching case leaves nothing to show
            // and showFragment is skipped.
            mCurrentFragment = null;
            switch (getMode(settingsCapturedValue)) {
                case WHITE:
                    mCurrentFragment = SmartLiteWhiteColourControlFragment.newInstance(true, this);
                    break;
                case COLOR:
                    mCurrentFragment = SmartLiteWhiteColourControlFragment.newInstance(false, this);
                    break;
                case MUSIC:
                    mCurrentFragment = SmartLiteMusicControlFragment.newInstance(this);
                    break;
            }

            if (mCurrentFragment != null) {
                showFragment(mCurrentFragment);
            }
        } else if (mCurrentFragment != null && mCurrentFragment instanceof UpdateChildFragment) {
            UpdateChildFragment child = (UpdateChildFragment) mCurrentFragment;
            child.onFragmentUpdate(settingsCapturedValue.getValue());
        }
    }

    /**
     * White is tested first, so a value with both the white and music flags set maps to WHITE.
     * Both flags false gives COLOR, and only music set gives MUSIC. A missing value throws
     * NullPointerException.
     */
    private SmartLiteControlFragment.LightColorMode getMode(ObservableValue.CapturedValue<Settings> settingsCapturedValue) {
        if (!settingsCapturedValue.hasValue()) {
            throw new NullPointerException("setting has no value");
        }
        return settingsCapturedValue.getValue().getIsWhiteMode() ? SmartLiteControlFragment.LightColorMode.WHITE : !settingsCapturedValue.getValue().getIsMusicMode() ? SmartLiteControlFragment.LightColorMode.COLOR : SmartLiteControlFragment.LightColorMode.MUSIC;
    }

    private void showFragment(Fragment fragment) {
        // replace keeps a single child in tab_container. The transaction is not added to the back
        // stack, so Back does not undo a mode switch.
        getFragmentManager().beginTransaction()
                .replace(R.id.tab_container, fragment)
                .commit();
    }

    /**
     * Sets white light to group.
     *
     * @param group Group that will receive white light mode.
     */
    private void setGroupWhiteColor(SmartLiteGroup group) {
        group.setWhiteColor();
    }

    /**
     * Sets provided color to group.
     *
     * @param group Group that will receive color change.
     * @param color New color for group.
     */
    private void setGroupColor(SmartLiteGroup group, int color) {
        // Color.red, green and blue return 0 to 255. The byte cast keeps the low 8 bits, so
        // channels above 127 become negative; for example, 200 becomes -56.
        group.setColor((byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color));
    }

    /**
     * Sets music mode to a group.
     *
     * @param group Group that will receive music mode.
     */
    public void setGroupMusicMode(SmartLiteGroup group) {
        group.setMusicMode(true);
    }

    @Override
    public void turnOnOff() {
        // Toggles power from the cached isOn flag. When no settings are cached, the call does
        // nothing. Failures are shown to the user rather than thrown to the child.
        try {
            ObservableValue.CapturedValue<Settings> settings = mGroup.settings();
            if (settings.hasValue()) {
                if (settings.getValue().getIsOn()) {
                    mGroup.turnOff();
                } else {
                    mGroup.turnOn();
                }
            }
        } catch (Exception e) {
            MessagePresenter.getInstance().showException(e);
        }
    }

    @Override
    public void brightnessChanged(int changeTo) {
        mGroup.setBrightness(changeTo);
    }

    @Override
    public void temperatureChange(int changeTo) {
        mGroup.setCCT(changeTo);
    }

    @Override
    public void setColor(int color) {
        setGroupColor(mGroup, color);
    }

    @Override
    public void setColorSequence(int sequence) {
        mGroup.setColorSequence(sequence);
    }

    @Override
    public boolean isTccSupported() {
        return mGroup.checkIfCCTSupported();
    }

    @Override
    public void getSettingsForUpdate() {
        // Called by the child to request data. With settings cached and the mode unchanged, the
        // call reaches the child's onFragmentUpdate.
        if (mGroup.settings().hasValue()) {
            updateFragment(mGroup.settings());
        }
    }

    @Override
    public void setSequences(int[] values) {
        mGroup.setSequences(values);
    }

    @Override
    public void setTransition(int time, int gradualColorSwitchMode) {
        mGroup.setTransition(time, gradualColorSwitchMode);
    }

    @Override
    public String getMusicSettingsJson() {
        // The music settings JSON is kept by the app singleton, keyed by the group id, and is not
        // sent to the group here.
        return SmartPadApp.getInstance().getMusicSettingJson(mGroup.getId());
    }

    @Override
    public void setMusicSettingsJson(String json) {
        SmartPadApp.getInstance().saveMusicSettings(mGroup.getId(), json);
    }
}
