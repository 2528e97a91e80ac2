/*
 * Base row for the wear lists. Each constructor creates a StateItemController for the row, and
 * after inflation the icon view is looked up by id. The list's centre callbacks only tell that
 * controller whether the row is centred. Subclasses supply icon and text styling through the
 * abstract methods and stateChanged, and use the helpers that recolour text views by id and set
 * the icon circle's radius and fill.
 */
package com.lorriro.smartpad.wear.item;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorriro.smartpad.R;
import com.lorriro.smartpad.wear.item.home.StateItemController;
import com.lorriro.smartpad.wear.item.home.state.StateItem;

public abstract class SmartPadListItem extends LinearLayout implements WearableListView.OnCenterProximityListener {
    protected CircledImageView mIcon;
    /**
     * Created in every constructor, so it is non-null before the layout is inflated.
     */
    protected StateItemController mState;

    public SmartPadListItem(Context context) {
        super(context, null);
        init();
    }

    public SmartPadListItem(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public SmartPadListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final SmartPadListItem item = this;
        mState = new StateItemController(item);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Null until inflation finishes; changeIcon and subclass styling need it set.
        mIcon = (CircledImageView) findViewById(R.id.item_icon);
    }

    public abstract void activeIcon();

    public abstract void activeText();

    public abstract void deactivateIcon();

    public abstract void deactivateText();

    public abstract void setMainText(String name);

    public abstract void stateChanged(StateItem oldState, StateItem newState);

    @Override
    public void onCenterPosition(boolean b) {
        // The boolean argument is ignored; this callback always reports the row as centred.
        mState.setCenter(true);
    }

    @Override
    public void onNonCenterPosition(boolean b) {
        mState.setCenter(false);
    }

    public void setRemoveIconState() {
        // Subclasses override changeIcon or this method when they colour only the border or skip
        // colour.
        changeIcon(R.dimen.item_icon_radius_active, R.color.remove);
    }

    /**
     * Both values are resource ids, resolved against this view's resources.
     */
    protected void changeIcon(int dimen, int color) {
        mIcon.setCircleRadius(getResources().getDimension(dimen));
        mIcon.setCircleColor(getResources().getColor(color));
    }

    /**
     * Accepts any text view id, not only the main text.
     */
    protected void activeTextView(int item_main) {
        final TextView textView = (TextView) findViewById(item_main);
        changeTextView(textView, R.color.item_text_active);
    }

    protected void deactivatTextView(int setting_action) {
        final TextView textView = (TextView) findViewById(setting_action);
        changeTextView(textView, R.color.item_text);
    }

    protected void changeTextView(TextView main, int active) {
        main.setTextColor(getResources().getColor(active));
    }

    public CircledImageView getIcon() {
        return mIcon;
    }
}
