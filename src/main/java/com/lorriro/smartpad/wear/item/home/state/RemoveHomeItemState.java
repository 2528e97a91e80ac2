/*
 * Remove state for a home row: shows the remove icon, the delete string as main text and the
 * device or group name as description, all highlighted.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.app.groups.SmartDeviceOrGroup;
import com.lorriro.smartpad.wear.item.home.HomeDeviceItem;

public class RemoveHomeItemState extends StateItem<HomeDeviceItem> {

    public RemoveHomeItemState(HomeDeviceItem item) {
        super(item);
    }

    @Override
    public StateItem setCenter(boolean center) {
        // Losing the centre leaves the remove state as ActiveNoCenterState, while any setActive
        // call leaves it for a centred state, active or not.
        return center ? this : new ActiveNoCenterState(mItem);
    }

    @Override
    public StateItem setActive(boolean active) {
        return active ? new ActiveCenterState(mItem) : new NoActiveCenterState(mItem);
    }

    @Override
    public void settingsState() {
        mItem.setRemoveIconState();
        mItem.setMainText(mItem.getResources().getString(R.string.delete));
        SmartDeviceOrGroup smartDeviceOrGroup = mItem.getSmartDeviceOrGroup();
        mItem.setDescriptionText(smartDeviceOrGroup.getDevice() != null ? smartDeviceOrGroup.getDevice().getName() : smartDeviceOrGroup.getGroup().getName());
        mItem.activeText();
    }
}
