/*
 * Item that changes only its icon's radius. The colour argument passed to changeIcon is -1 and the
 * override never reads it. Every text and state hook is empty, so setMainText leaves the row's
 * text as it is.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

public class FullColorListItem extends SmartPadListItem {

    public FullColorListItem(Context context) {
        super(context);
    }

    public FullColorListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullColorListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void deactivateIcon() {
        // The -1 colour is not read by this class's changeIcon.
        changeIcon(R.dimen.item_icon_radius, -1);
    }

    @Override
    public void activeIcon() {
        changeIcon(R.dimen.item_icon_radius_active, -1);
    }

    @Override
    public void setMainText(String name) {

    }

    @Override
    public void activeText() {

    }

    @Override
    public void stateChanged(StateItem oldState, StateItem newState) {

    }

    @Override
    public void deactivateText() {

    }

    @Override
    public void setRemoveIconState() {
        changeIcon(R.dimen.item_icon_radius_active, -1);
    }

    @Override
    protected void changeIcon(int dimen, int color) {
        mIcon.setCircleRadius(getResources().getDimension(dimen));
    }
}
