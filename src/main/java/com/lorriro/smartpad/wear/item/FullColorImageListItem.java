/*
 * Icon styling that fills the whole circle. The neutral state uses the small radius, while the
 * active and remove states use the larger radius with their own colour. Each state sets radius and
 * fill together through changeIcon.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.smartpad.R;

public abstract class FullColorImageListItem extends SmartPadListItem {

    public FullColorImageListItem(Context context) {
        super(context);
    }

    public FullColorImageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullColorImageListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void deactivateIcon() {
        changeIcon(R.dimen.item_icon_radius, R.color.neutral);
    }

    @Override
    public void activeIcon() {
        changeIcon(R.dimen.item_icon_radius_active, R.color.active);
    }

    @Override
    public void setRemoveIconState() {
        changeIcon(R.dimen.item_icon_radius_active, R.color.remove);
    }

    @Override
    protected void changeIcon(int dimen, int color) {
        // getDimension resolves the dimension resource to pixels.
        mIcon.setCircleRadius(getResources().getDimension(dimen));
        mIcon.setCircleColor(getResources().getColor(color));
    }
}
