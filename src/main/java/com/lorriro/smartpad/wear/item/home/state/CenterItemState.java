/*
 * Base for centred states; settingsState highlights the icon, and subclasses then set the text.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public abstract class CenterItemState extends StateItem<SmartPadListItem> {

    public CenterItemState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public void settingsState() {
        mItem.activeIcon();
    }
}
