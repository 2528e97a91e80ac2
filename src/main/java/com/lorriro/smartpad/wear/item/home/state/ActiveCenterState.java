/*
 * Active, centred state: keeps the highlighted icon from CenterItemState and adds highlighted
 * text; clearing either flag moves to the matching state.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public class ActiveCenterState extends CenterItemState {

    public ActiveCenterState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public StateItem setCenter(boolean center) {
        return center ? this : new ActiveNoCenterState(mItem);
    }

    @Override
    public StateItem setActive(boolean active) {
        return active ? this : new NoActiveCenterState(mItem);
    }

    @Override
    public void settingsState() {
        super.settingsState();
        mItem.activeText();
    }
}
