/*
 * Base for watch home-screen rows that show one device or group with a live status line.
 * setDeviceOrGroup stores the device or group, subscribes to its advertisement events and paints
 * the first description. Each later event goes through changeStatus, which caches the status and
 * calls the subclass's onChangeStatus. Subclasses turn the status into two text parts and call
 * setDescriptionText, which colours both parts when active and sets the inherited mState's active
 * flag. When the row leaves the remove state, stateChanged repaints from the cached status.
 */
package com.lorriro.smartpad.wear.item.home;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.advertiments.bluetoothstatus.AdvertisementStatus;
import com.lorriro.smartpad.advertiments.event.AdvertisementEventGroupListener;
import com.lorriro.smartpad.advertiments.event.IAdvertisementEventListener;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.wear.item.DeviceItem;
import com.lorriro.smartpad.wear.item.home.state.RemoveHomeItemState;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

import pl.zalbeno.diagnostics.Debug;

public abstract class HomeDeviceItem<T extends AdvertisementStatus> extends DeviceItem {

    private final static String TAG = Debug.getClassTag(HomeDeviceItem.class);

    /**
     * Set by setDeviceOrGroup and read by the name text and the remove state, so it must be set
     * before those run.
     */
    private SmartDeviceOrGroup<?> mDeviceOrGroup;
    /**
     * Latest status passed to changeStatus; stays null until one arrives, and then
     * setDescriptionValues only sets the name.
     */
    private T mLastState;

    public HomeDeviceItem(Context context) {
        super(context);
    }

    public HomeDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeDeviceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The initial status may be null, in which case only the name is shown until the listener
     * delivers the first event.
     */
    public void setDeviceOrGroup(SmartDeviceOrGroup<?> deviceOrGroup, AdvertisementStatus advertisementStatus, AdvertisementEventGroupListener advertisementEventGroupListener) {
        mDeviceOrGroup = deviceOrGroup;
        advertisementEventGroupListener.registerAdvertisementEventListener(deviceOrGroup.getDevice(), new IAdvertisementEventListener() {
            @Override
            public void onAdvertisementChanged(AdvertisementStatus advertisementStatus) {
                // The unchecked cast requires events for this device to carry the subclass's
                // status type T.
                changeStatus((T) advertisementStatus);
            }
        });
        setDescriptionValues(advertisementStatus);
    }

    protected void setDescriptionValues(AdvertisementStatus advertisementStatus) {
        // A device's name is used when there is a device; otherwise the group's name is used.
        setMainText(mDeviceOrGroup.getDevice() != null ? mDeviceOrGroup.getDevice().getName() : mDeviceOrGroup.getGroup().getName());
        if (advertisementStatus != null) {
            changeStatus((T) advertisementStatus);
        }
    }

    public boolean isRemoveState() {
        return mState.isRemoveState();
    }

    private void changeStatus(T advertisementStatus) {
        mLastState = advertisementStatus;
        onChangeStatus(advertisementStatus);
    }

    protected void setDescriptionText(boolean active, String part1, String part2) {
        mState.setActive(active);
        String text = getResources().getString(R.string.device_description, part1, part2);
        SpannableString spannableString = new SpannableString(text);
        // Inactive text keeps the resource's default colour; only active text gets the two
        // coloured spans.
        if (active) {
            markText(spannableString, text, part1, part2);
        }
        setDescriptionText(spannableString);
    }

    @Override
    public void activeText() {
        activeMainText();
        activeDescription();
    }

    /**
     * The first span runs from 0 to part1.length(), so it assumes the formatted device_description
     * text begins with part1.
     */
    protected void markText(SpannableString spannableString, String text, String part1, String part2) {
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.active)), 0, part1.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Searching from the end of part1 keeps the second span off part1 when both parts are
        // equal, for example two no_value placeholders.
        int pos2 = text.indexOf(part2, part1.length());
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.active)), pos2, pos2 + part2.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    abstract protected void onChangeStatus(T advertisementStatus);

    /**
     * The remove state replaced the main and description text, so leaving it restores the name and
     * the last cached status.
     */
    @Override
    public void stateChanged(StateItem oldState, StateItem newState) {
        if (oldState instanceof RemoveHomeItemState) {
            setDescriptionValues(mLastState);
        }
    }

    public SmartDeviceOrGroup getSmartDeviceOrGroup() {
        return mDeviceOrGroup;
    }

    public void setRemoveState() {
        mState.setRemoveState();
    }
}
