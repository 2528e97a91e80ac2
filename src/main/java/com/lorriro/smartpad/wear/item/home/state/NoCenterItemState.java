/*
 * Base for off-centre states; settingsState dims the icon before subclasses set the text.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public abstract class NoCenterItemState extends StateItem<SmartPadListItem> {

    public NoCenterItemState(SmartPadListItem item) {
        super(item);
    }

    @Override
    public void settingsState() {
        mItem.deactivateIcon();
    }
}
