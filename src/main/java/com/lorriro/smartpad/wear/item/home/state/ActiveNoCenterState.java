/*
 * Active but off-centre state: dimmed icon from NoCenterItemState with highlighted text; centring
 * moves to ActiveCenterState, deactivating to NoActiveNoCenterState.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public class ActiveNoCenterState extends NoCenterItemState {

    public ActiveNoCenterState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public StateItem setCenter(boolean center) {
        return center ? new ActiveCenterState(mItem) : this;
    }

    @Override
    public StateItem setActive(boolean active) {
        return active ? this : new NoActiveNoCenterState(mItem);
    }

    @Override
    public void settingsState() {
        super.settingsState();
        mItem.activeText();
    }
}
