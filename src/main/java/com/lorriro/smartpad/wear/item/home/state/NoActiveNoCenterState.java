/*
 * Starting state from StateItemController: dimmed icon and text. Centring goes to
 * NoActiveCenterState, activating to ActiveNoCenterState; a repeated value returns this.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public class NoActiveNoCenterState extends NoCenterItemState {

    public NoActiveNoCenterState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public StateItem setCenter(boolean center) {
        return center ? new NoActiveCenterState(mItem) : this;
    }

    @Override
    public StateItem setActive(boolean active) {
        return active ? new ActiveNoCenterState(mItem) : this;
    }

    @Override
    public void settingsState() {
        super.settingsState();
        mItem.deactivateText();
    }
}
