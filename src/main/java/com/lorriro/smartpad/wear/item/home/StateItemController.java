/*
 * Holds a row's current visual state object and swaps it on centre and active changes. Each state
 * returns itself when nothing changes, so checkChange only applies, logs and reports real
 * transitions to the item.
 */
package com.lorriro.smartpad.wear.item.home;

import com.lorriro.smartpad.wear.item.SmartPadListItem;
import com.lorriro.smartpad.wear.item.home.state.NoActiveNoCenterState;
import com.lorriro.smartpad.wear.item.home.state.RemoveHomeItemState;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

import pl.zalbeno.diagnostics.Log;

public class StateItemController<T extends SmartPadListItem> {

    private final T mItem;
    private StateItem mStateItem;

    public StateItemController(T item) {
        mItem = item;
        // Starts off-centre and inactive; settingsState is not called here, so the item's look is
        // first applied at the first transition.
        mStateItem = new NoActiveNoCenterState(item);
    }

    public void setCenter(boolean center) {
        checkChange(mStateItem.setCenter(center));
    }

    public void setActive(boolean active) {
        checkChange(mStateItem.setActive(active));
    }

    private void checkChange(StateItem newState) {
        if (newState != mStateItem) {
            StateItem oldState = mStateItem;
            mStateItem = newState;
            mStateItem.settingsState();
            Log.i("checkChange", oldState + " " + newState);
            mItem.stateChanged(oldState, newState);
        }
    }

    protected boolean isRemoveState() {
        return mStateItem instanceof RemoveHomeItemState;
    }

    public void setRemoveState() {
        // Entered directly, bypassing checkChange, so stateChanged is not called; the cast
        // requires the item to be a HomeDeviceItem. Later centre or active calls leave it through
        // the remove state's own transitions.
        mStateItem = new RemoveHomeItemState((HomeDeviceItem) mItem);
        mStateItem.settingsState();
    }

}
