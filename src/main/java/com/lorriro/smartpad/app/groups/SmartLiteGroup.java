/*
 * Groups SmartLite lamps and sends each command to every member, logging the call under the group
 * name first. Readings are merged from the members: settings() and getSettingsValueForEvents()
 * pick one member's settings and let a second-version lamp take precedence, while isSecondVersion
 * and checkIfCCTSupported are true if any member qualifies. Commands that only some lamps accept,
 * namely CCT, colour sequences, transitions and music mode, reach only members that report CCT
 * support or second version.
 */
package com.lorriro.smartpad.app.groups;

import com.lorriro.smartpad.devices.SmartDeviceType;
import com.lorriro.smartpad.devices.smartlite.Settings;
import com.lorriro.smartpad.devices.smartlite.SmartLite;
import com.lorriro.smartpad.devices.smartlite.Timer;

import java.util.ArrayList;
import java.util.List;

import pl.zalbeno.bluetoothle.CharacteristicByteValue;
import pl.zalbeno.bluetoothle.ObservableValue.CapturedValue;
import pl.zalbeno.diagnostics.Log;
import pl.zalbeno.utils.HourMinute;

public class SmartLiteGroup extends SmartDeviceGroup<SmartLite> {
    private static final String TAG = SmartLiteGroup.class.getName();

    /**
     * Shared empty capture returned when no member has captured settings; being static, every
     * SmartLite group returns this same object.
     */
    private static CapturedValue<Settings> SETTINGS_MISSING = new CapturedValue<Settings>("settings");

    public SmartLiteGroup(String id, String name, SmartLite smartLite) {
        super(id, name, smartLite);
    }

    /**
     * Returns the settings of the last readable member, unless a readable second-version member
     * stops the scan first; null when no member's settings are readable. For members [v1 readable,
     * v2 readable, v1 readable], the v2 member's settings are returned.
     */
    public SmartLite.SettingsType getSettingsValueForEvents() {
        SmartLite.SettingsType result = null;

        getAllSettings();
        for (SmartLite device : getDevices()) {

            if (device.settings() != null && device.settings().canRead()) {
                result = device.settings();
                if (device.isSecondVersion())
                    break;
            }
        }

        return result;
    }

    /**
     * Collects each member's settings in list order, one entry per member, without filtering out
     * null entries.
     */
    public List<SmartLite.SettingsType> getAllSettings() {
        List<SmartLite.SettingsType> result = new ArrayList<>();
        for (SmartLite device : getDevices()) {
            result.add(device.settings());
        }
        return result;
    }

    @Override
    public SmartDeviceType getDeviceType() {
        return SmartDeviceType.SMART_LITE;
    }

    public CapturedValue<Settings> settings() {
        // Starting from the shared placeholder means a group with no captured settings returns
        // SETTINGS_MISSING rather than null.
        CapturedValue<Settings> result = SETTINGS_MISSING;
        for (SmartLite device : getDevices()) {
            CapturedValue<Settings> settingsValue = device.settings().captureValue();
            if (settingsValue.hasValue()) {
                // When the loop does not break, a later member with a value overwrites an earlier
                // one, so the last captured value wins.
                result = settingsValue;

                // in a group with second-version devices, their settings take precedence
                if (isSecondVersion() && device.isSecondVersion()) {
                    break;
                }
            }
        }

        Log.d(TAG, String.format("%s.settings = %s", getName(), result));

        return result;
    }

    /**
     * True as soon as any member is second version; an empty list gives false.
     */
    public boolean isSecondVersion() {
        for (SmartLite device : getDevices()) {
            if (device.isSecondVersion()) {
                return true;
            }
        }
        return false;
    }

    public void turnOff() {
        Log.d(TAG, String.format("%s.turnOff", getName()));
        for (SmartLite device : getDevices()) {
            device.turnOff();
        }
    }

    public void turnOn() {
        Log.d(TAG, String.format("%s.turnOn", getName()));
        for (SmartLite device : getDevices()) {
            device.turnOn();
        }
    }

    public void setTimer(Timer timer) {
        Log.d(TAG, String.format("%s.setTimer", getName()));
        for (SmartLite device : getDevices()) {
            device.setTimer(timer);
        }
    }

    public void setWakeUp(HourMinute wakeUpTime) {
        Log.d(TAG, String.format("%s.setWakeUp", getName()));
        for (SmartLite device : getDevices()) {
            device.setWakeUp(wakeUpTime);
        }
    }

    public void activateSleepMode() {
        Log.d(TAG, String.format("%s.activateSleepMode", getName()));
        for (SmartLite device : getDevices()) {
            device.activateSleepMode();
        }
    }

    public void setCCT(int cct) {
        Log.d(TAG, String.format("%s.setCCT(%d)", getName(), cct));
        for (SmartLite device : getDevices()) {
            // Members without CCT support are skipped without notice, so in a mixed group only the
            // capable lamps change colour temperature.
            if (device.checkIfCCTSupported()) {
                device.setCCT(cct);
            }
        }
    }

    public void setBrightness(int brightness) {
        Log.d(TAG, String.format("%s.setBrightness(%d)", getName(), brightness));
        for (SmartLite device : getDevices()) {
            device.setBrightness(brightness);
        }
    }

    public void setColorSequence(int sequenceNo) {
        Log.d(TAG, String.format("%s.setColorSequence(%d)", getName(), sequenceNo));
        for (SmartLite device : getDevices()) {
            device.setColorSequence(sequenceNo);
        }
    }

    public void setWhiteColor() {
        Log.d(TAG, String.format("%s.setWhiteColor", getName()));
        for (SmartLite device : getDevices()) {
            device.setWhiteColor();
        }
    }

    public void setColor(byte r, byte g, byte b) {
        // Java bytes are signed, so a channel value of 200 is logged by %d as -56.
        Log.d(TAG, String.format("%s.setColor(%d, %d, %d)", getName(), r, g, b));
        for (SmartLite device : getDevices()) {
            device.setColor(r, g, b);
        }
    }

    /**
     * One capable member makes the group capable, matching setCCT, which sends only to such
     * members.
     */
    public boolean checkIfCCTSupported() {
        for (SmartLite device : getDevices()) {
            if (device.checkIfCCTSupported()) {
                return true;
            }
        }
        return false;
    }

    public void setSequences(int[] storeColorSequence) {
        for (SmartLite device : getDevices()) {
            // First-version members are skipped here, in setTransition and in setMusicMode, so
            // these features reach only second-version lamps.
            if (device.isSecondVersion())
                device.setSequences(storeColorSequence);
        }
    }

    public void setTransition(int evrySeconds, int transitionOn) {
        for (SmartLite device : getDevices()) {
            if (device.isSecondVersion())
                device.setTransition(evrySeconds, transitionOn);
        }
    }

    public void setMusicMode(boolean state) {
        for (SmartLite device : getDevices()) {
            if (device.isSecondVersion())
                device.setMusicMode(state);
        }
    }

    public CharacteristicByteValue mode() {
        // Only the first member's mode is used; null for an empty list, which the base constructor
        // prevents unless a caller empties the list returned by getDevices().
        return getDevices().size() > 0 ? getDevices().get(0).mode() : null;
    }

    public boolean isManualSafeMode() {
        for (SmartLite device : getDevices()) {
            // Settings are captured separately for the check and the read; a member without
            // captured settings does not count against the result.
            if (device.settings().captureValue().hasValue() &&
                    !device.settings().captureValue().getValue().isManualSafeMode()) {
                return false;
            }
        }
        // Reached when every member with captured settings is in manual safe mode, including the
        // case where no member has captured settings.
        return true;
    }
}
