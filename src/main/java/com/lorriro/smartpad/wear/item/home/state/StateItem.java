/*
 * Base for the item states: setCenter and setActive return the next state, or this when unchanged,
 * and settingsState applies the state's look to mItem.
 */
package com.lorriro.smartpad.wear.item.home.state;

import com.lorriro.smartpad.wear.item.SmartPadListItem;

public abstract class StateItem<T extends SmartPadListItem> {

    protected final T mItem;

    public StateItem(T item) {
        mItem = item;
    }

    public abstract StateItem setCenter(boolean center);

    public abstract StateItem setActive(boolean active);

    public abstract void settingsState();

}
