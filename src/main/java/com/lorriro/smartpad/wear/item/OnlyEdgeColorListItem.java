/*
 * Item that colours only the icon's border and its inner image, not the whole circle, plus one
 * text view. Inflation ends in the neutral state. The active and neutral states also recolour the
 * text, while the remove state changes only the icon.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

public class OnlyEdgeColorListItem extends SmartPadListItem {
    public OnlyEdgeColorListItem(Context context) {
        super(context);
    }

    public OnlyEdgeColorListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlyEdgeColorListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the base class has set mIcon, so the row is styled neutral from the start.
        deactivateIcon();
    }

    @Override
    public void deactivateIcon() {
        changeIcon(R.dimen.item_icon_radius, R.color.neutral);
        // Text colour follows the icon state here, since activeText and deactivateText do nothing
        // in this class.
        deactivatTextView(R.id.item_text);
    }

    @Override
    public void activeIcon() {
        changeIcon(R.dimen.item_icon_radius_active, R.color.active);
        activeTextView(R.id.item_text);
    }

    @Override
    public void setMainText(String name) {
        TextView main = (TextView)findViewById(R.id.item_text);
        main.setText(name);
    }

    @Override
    public void setRemoveIconState() {
        changeIcon(R.dimen.item_icon_radius_active, R.color.remove);
    }

    @Override
    protected void changeIcon(int dimen, int color) {
        mIcon.setCircleRadius(getResources().getDimension(dimen));
        int circleColor = getResources().getColor(color);
        mIcon.setCircleBorderColor(circleColor);
        // Casts the circled view's first child to ImageView; a layout whose first child is not an
        // ImageView would throw ClassCastException.
        ImageView icon = (ImageView) mIcon.getChildAt(0);
        // The same resolved colour tints both the border and the image.
        icon.setColorFilter(circleColor);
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
}
