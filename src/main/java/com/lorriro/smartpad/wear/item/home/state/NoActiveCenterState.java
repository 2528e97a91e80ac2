/*
 * Centred but inactive state: highlighted icon with dimmed text; leaving the centre goes to
 * NoActiveNoCenterState, activating goes to ActiveCenterState.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public class NoActiveCenterState extends CenterItemState {

    public NoActiveCenterState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public StateItem setCenter(boolean center) {
        return center ? this : new NoActiveNoCenterState(mItem);
    }

    @Override
    public StateItem setActive(boolean active) {
        return active ? new ActiveCenterState(mItem) : this;
    }

    @Override
    public void settingsState() {
        super.settingsState();
        mItem.deactivateText();
    }
}
